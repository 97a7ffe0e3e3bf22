/*
 * Sends an LED flash command to a D1DM label and turns the label's reply into a command state.
 * execute builds a frame-transmission request from the label request and the label's recharge
 * time, attaches an LED data generator for the label id, and hands it to sendRequest, so the
 * command waits for a reply. handleResponse then finishes the command on an acknowledgement, or
 * passes the reply to the inherited onNack handling.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class FlashLedCommandD1DM extends NonDisplayCommand {

    private static final Logger log = LogManager.getLogger(FlashLedCommandD1DM.class);

    public FlashLedCommandD1DM(final PricerLabel label, final CommonServices commonServices) {
        super(label, commonServices);
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
        PLFTRequest plftRequest = PLFTRequestFactory.createRequest(request, getRechargeTime());
        // The LED command data is read here only to report its rounded on-time in the debug log
        // below.
        PLRequestTypeDataLED data = plftRequest.getRequest().getCommandData(PLRequestTypeDataLED.class);
        PLFTDataGenerator generator = PLFTDataGeneratorFactory.createLedGenerator(plftRequest, getLabelId());
        // The generator is attached before sendRequest, so the request already holds its data
        // source when it is handed off for transmission.
        plftRequest.getData().setDataGenerator(generator);

        log.debug("L52717 : {} Led DM TransmissionRequest created, on for {} secs", getBarcode(), data.getRoundedTime());
        sendRequest(plftRequest);
        return CommandState.WAITING_FOR_RESPONSE;
    }

    @Override
    public CommandState handleResponse(PLFTResponse response)
            throws ESLFailStateException, TransmissionRequestAddException {

        // A roaming reply counts as a NACK. Any other reply counts as an acknowledgement and lets
        // the label go on to its next request.
        final boolean isAck = !response.isRoaming();

        return isAck ? CommandState.DONE_PROCESS_NEXT : onNack(response);
    }
}
