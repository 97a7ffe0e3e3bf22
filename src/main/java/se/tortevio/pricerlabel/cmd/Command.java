package se.tortevio.pricerlabel.cmd;

import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Encapsulates the logic to setup, send and handle each possible command.
 */

public interface Command extends CommandSetup {
    /**
     * Handle the response received
     * 
     * @param response - the PLFTResponse to the original PLFTRequest which was sent to the label
     *
     * @return the new CommandState. CommandState.DONE_PROCESS_NEXT or WAITING_FOR_RESPONSE.
     */
    CommandState handleResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException,
                                                           DoneProcessNextException;

    /**
     * Creates a new PricerLabelTransmissionRequest based on the specified PricerLabelRequest. The PricerLabelTransmissionRequest should
     * be sent to the server for execution.
     * 
     * @param pricerLabelRequest the original request
     * 
     * @return the new CommandState. CommandState.DONE_PROCESS_NEXT or WAITING_FOR_RESPONSE.
     */
    CommandState execute(PLRequest pricerLabelRequest) throws TransmissionRequestAddException, ESLFailStateException,
                                                              DoneProcessNextException;
}
