/*
 * Base for poster commands: execute queues one frame request, built with a null view, on the
 * poster service singleton and reports WAITING_FOR_RESPONSE. handleResponse accepts any response
 * and moves on with DONE_PROCESS_NEXT.
 */
package se.tortevio.pricerlabel.poster;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.poster.PosterServiceImpl;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class PosterCommand extends AbstractCommand {

    /**
     * Package-private, so subclasses must sit in this package.
     */
    PosterCommand(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException {

        PLFTRequest request1 = PLFTRequestFactory.createRequestWithView(request, null, 0);
        PosterServiceImpl.getInstance().addForTransmission(request1);
        return CommandState.WAITING_FOR_RESPONSE;
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException {

        // The response content is not inspected here; a subclass that needs it overrides this
        // method and calls super to finish.
        return CommandState.DONE_PROCESS_NEXT;
    }
}
