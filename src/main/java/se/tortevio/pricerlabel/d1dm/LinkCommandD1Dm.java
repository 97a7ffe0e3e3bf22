/*
 * After a D1DM link finishes, attaches the link's final task to the response. For labels with a
 * flashing LED, it also queues a keep-alive setup request for the same label. The given state is
 * always returned unchanged, so a caller can pass the link result straight through.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskLinkD1Dm;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;

public class LinkCommandD1Dm {

    private static final Logger log = LogManager.getLogger(LinkCommandD1Dm.class);

    public static CommandState handleLinkResponse(CommonServices services, PricerLabel pricerLabel, PLFTResponse response, CommandState state) {
        // Only a finished link gets the final task and the follow-up. Any other state passes
        // through with the response left as it was.
        if (state == CommandState.DONE_PROCESS_NEXT) {
            response.setFinalTaskRequest(new FinalTaskLinkD1Dm());

            // Labels with a flashing LED get a keep alive setup request queued after the link.
            if (response.getPlftRequest().hasFeature(EslFeature.FLASHING_LED)) {
                // The add flag is true only when the keep-alive service holds this barcode and it
                // is not pending removal. The strong-LED system parameter is read now, at queue
                // time.
                final boolean addType = services.getFlashLedKeepAliveService().containsNotPendingRemoval(pricerLabel.getBarcode());
                PLRequest request = new PLRequest(PLRequestType.FLASH_LED_KEEP_ALIVE_SETUP, response.getEslBarcode(), response.getRequest().getPriority());
                request.addCommandData(new PLRequestTypeDataLEDKeepAliveSetup(addType,
                        PricerApplicationContextHolder.getBean(SystemParameterInternal.class)
                                .getBoolean(SystemParameters.STRONG_LED)));
                // The follow-up registers the label as a waiter. It takes the link request's
                // priority, roam stage and transmitter group, so it targets the same group the
                // link used.
                request.registerWaiter(pricerLabel);
                request.setRoamStage(response.getRequest().getRoamStage());
                request.setTrxGroup(response.getRequest().getTrxGroup());

                PLRequestQueue.getInstance().enqueue(request);
            }
        }

        return state;
    }
}
