/*
 * Checks LED behaviour on a DM label using two verify-LED transmissions and the roaming flags of
 * their responses. execute rejects non-DM display types and sends the first frame. Each send
 * attaches a TransmissionInfo to the request, and handleResponse removes it to learn which step a
 * response belongs to. After the first response a second frame is sent with the error flag
 * cleared. The second response yields OK, NOT_OK or UNKNOWN, which is reported to the checksum
 * service under the verify-LED request id.
 */
package se.tortevio.pricerlabel.dm;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.extern.log4j.Log4j2;

import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;
import se.tortevio.pricerlabel.request.PLRequestTypeDataVerifyLed;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

@Log4j2
public class VerifyLedCommandDM implements Command {

    private final PricerLabel label;
    private final CommonServices services;

    public VerifyLedCommandDM(PricerLabel pricerLabel, CommonServices services) {
        label = pricerLabel;
        this.services = services;
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {

        // The display type comes from the device-capability default driver for the barcode, and
        // any non-DM type throws before anything is sent.
        if (services.getDevCap().getDefaultDriver(request.getBarcode()).getDisplayType() != EslDisplayType.DM) {
            throw new IllegalArgumentException("Only DM Supported yet!");
        }

        // The first frame uses onError true, so its TransmissionInfo has lastTransForOK set and
        // okTrans false.
        sendVerifyLed(request, true, false);
        return CommandState.WAITING_FOR_RESPONSE;
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {

        // Removing rather than reading means that only the info added by the latest send is
        // present when the next response arrives.
        TransmissionInfo transmissionInfo = response.getRequest().removeCommandData(TransmissionInfo.class);
        // After the first response, okTrans for the second frame is the inverse of that response's
        // roaming flag. When the second response then roams the same way as the first, okTrans ==
        // !roaming holds and the state is UNKNOWN.
        if (transmissionInfo.isLastTransForOK()) {
            sendVerifyLed(response.getRequest(), false, !response.isRoaming());
            return CommandState.WAITING_FOR_RESPONSE;
        } else if (transmissionInfo.isOkTrans() == !response.isRoaming()) {
            // not sure what is wrong
            reportChecksumState(response.getRequest(), ChecksumState.UNKNOWN);
            return CommandState.DONE_PROCESS_NEXT;
        }

        PLRequestTypeDataVerifyLed requestData = response.getRequest().getCommandData(PLRequestTypeDataVerifyLed.class);

        ChecksumState result;

        // Here the two roaming flags differ, so okTrans equals the second response's roaming flag.
        // The result is OK exactly when the requested active state matches it; for example, active
        // is requested and the second response roams.
        if (requestData.isActive() && transmissionInfo.isOkTrans() && response.isRoaming()) {
            result = ChecksumState.OK;
        } else if (!requestData.isActive() && !transmissionInfo.isOkTrans() && !response.isRoaming()) {
            result = ChecksumState.OK;
        } else {
            result = ChecksumState.NOT_OK;
        }

        reportChecksumState(response.getRequest(), result);
        return CommandState.DONE_PROCESS_NEXT;
    }

    private void sendVerifyLed(PLRequest request, boolean onError, boolean setLedActive) throws TransmissionRequestAddException {
        int rechargeTime = services.getDevCap().getExtendedDriver(label.getBarcode()).getRechargeTime();
        PLFTRequest plftRequest = PLFTRequestFactory.createRequest(request, rechargeTime);
        PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.createVerifyLedGenerator(plftRequest, onError);
        plftRequest.getData().setDataGenerator(dataGenerator);
        // The info is attached before the frame is queued, so the request already carries it when
        // the transmission is added.
        request.addCommandData(new TransmissionInfo(onError, setLedActive));
        services.getTransmissionRequestService().addRequest(plftRequest);
    }

    private void reportChecksumState(PLRequest request, ChecksumState checksumState) {
        PLRequestTypeDataVerifyLed requestData = request.getCommandData(PLRequestTypeDataVerifyLed.class);
        services.getChecksumService().setState(requestData.getId(), checksumState);
    }

    /**
     * Per-request marker where lastTransForOK holds the onError flag of the frame just sent and
     * okTrans holds its setLedActive value. ConstructorProperties names the constructor parameters
     * for tooling that reads that annotation.
     */
    @Value
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"lastTransForOK", "okTrans"})))
    private static class TransmissionInfo extends PLRequestTypeDataNoOp {
        private final boolean lastTransForOK;
        private final boolean okTrans;
    }
}
