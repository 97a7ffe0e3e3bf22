/*
 * Label type for posters that passes every request except UPDATE_STATE_ONLY to
 * PricerLabel.executeRequest. A state-only request ends FAILED when it carries poster state data
 * whose new state is FAILED. Otherwise it ends DONE_PROCESS_NEXT, including when no such data is
 * attached.
 */
package se.tortevio.pricerlabel.poster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataPosterStateUpdate;

public class PosterPricerLabel extends PricerLabel {
    private final static Logger logger = LogManager.getLogger(PosterPricerLabel.class);

    public PosterPricerLabel(ValidESLBarcode barcode, CommonServices services) {
        super(barcode, services);
    }

    @Override
    public CommandState executeRequest(PLRequest request) throws DoneProcessNextException {
        if(!request.isOfType(PLRequestType.UPDATE_STATE_ONLY)){
                return super.executeRequest(request);
        }
        else{
            if (request.hasCommandData(PLRequestTypeDataPosterStateUpdate.class)) {
                // The data is taken off the request with removeCommandData rather than only read.
                PLRequestTypeDataPosterStateUpdate data = request.removeCommandData(PLRequestTypeDataPosterStateUpdate.class);
                if (data.getNewState() == ESLState.FAILED) {
                    return CommandState.FAILED;
                }
            }
        }
        return CommandState.DONE_PROCESS_NEXT;
    }
}
