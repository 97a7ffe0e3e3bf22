/*
 * Handles the response to an unlink sent to a poster. It reads the stored poster status, and only
 * when that status is FAILED does it delete the record and unregister the barcode. In every case
 * it sets FinalTaskUnlinkPoster as the response's final task and then finishes with
 * PosterCommand's DONE_PROCESS_NEXT. Sending is inherited unchanged.
 */
package se.tortevio.pricerlabel.poster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.poster.PosterStatus;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.FinalTaskUnlinkPoster;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UnlinkCommandPoster extends PosterCommand {
    private static final Logger logger = LogManager.getLogger(UnlinkCommandPoster.class);


    public UnlinkCommandPoster(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException {
        PLRequest request = response.getRequest();
        boolean failed = false;
        try {
            failed = services.getPosterConfigurationService().getPosterConfiguration(request.getBarcode()).getStatus()==PosterStatus.FAILED;
            if(failed) {
                services.getPosterConfigurationService().deletePoster(response.getRequest().getBarcode());
            }
        } catch (PricerDBException e) {
            logger.error("L52302 : Failed to remove Poster from DB.", e);
        }
        // Set regardless of the status or of database errors.
        response.setFinalTaskRequest(new FinalTaskUnlinkPoster(services));
        // The status read before the possible delete is used. Unregistering is
        // likewise limited to FAILED.
        if(failed) {
            services.getPosterService().unregisterPoster(response.getRequest().getBarcode());
        }

        return super.handleResponse(response);
    }
}
