/*
 * Base for label commands that holds the target label and the shared service bundle, and offers
 * helpers that subclasses combine in execute and handleResponse. Driver data is looked up from
 * device capabilities by barcode, and requests are queued through the transmission request
 * service. Two response checks scan the frames of a sent request for a given command code. onNack
 * gives labels with a DM display a shared cleanup before sending them to roaming.
 */
package se.tortevio.pricerlabel.cmd;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRCommand;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class AbstractCommand implements Command {

    protected final PricerLabel label;
    protected final CommonServices services;

    protected AbstractCommand(final PricerLabel label, final CommonServices services) {
        this.label = label;
        this.services = services;
    }

    /**
     * Looked up through device capabilities on every call instead of being stored in a field.
     */
    protected EslDriverType getDriver() {
        return services.getDevCap().getExtendedDriver(getBarcode());
    }

    protected int getRechargeTime() {
        return getDriver().getRechargeTime();
    }

    /**
     * Hands the request to the transmission request service; a failure to add it surfaces as
     * TransmissionRequestAddException to the caller.
     */
    protected void sendRequest(PLFTRequest request) throws TransmissionRequestAddException {
        services.getTransmissionRequestService().addRequest(request);
    }

    protected ValidESLBarcode getBarcode() {
        return label.getBarcode();
    }

    protected short getLabelId() {
        return label.getAccessCodeShort();
    }

    /**
     * For a DM display, the label's stored images are removed and the label is marked not
     * preloaded. Every display type, DM or not, gets NACK_RESPONSE_SEND_TO_ROAMING.
     */
    protected CommandState onNack(final PLFTResponse response) {
        if (getDriver().getDisplayType() == EslDisplayType.DM) {
            PricerLabelImageServiceInternal piService = PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class);
            piService.removeImages(label.getBarcode());
            label.setPreloaded(false);
        }
        return CommandState.NACK_RESPONSE_SEND_TO_ROAMING;
    }

    /**
     * Frames are checked in order, and the first whose byte 16 is LDDATA1 and whose byte 20
     * matches the sub command decides the result: that frame's error flag. The result is false
     * when no frame matches. Each frame read needs at least 21 data bytes, or the indexing throws.
     */
    protected boolean hasDmResponse(PLFTRequest request, DMIRCommand dmircommand) {
        PLFTRequestData plftRequestData = (PLFTRequestData) PLFTRequestDataFactory.getData(request);
        for (Frame frame : plftRequestData.getAllFrames()) {
            // byte 16 holds the IR command, byte 20 the DM sub command
            if (frame.getData()[16] == IRCommand.LDDATA1.getCode()
                && frame.getData()[20] == dmircommand.getCode()) {
                boolean acknowledged = frame.hasErrorFlag();
                return acknowledged;
            }
        }
        return false;
    }

    protected boolean hasIrResponse(PLFTRequest request, IRCommand irCommand) {
        PLFTRequestData plftRequestData = (PLFTRequestData) PLFTRequestDataFactory.getData(request);
        for (Frame frame : plftRequestData.getAllFrames()) {
            // Bit 7 is masked off before comparing, so a byte of 0x85 matches a command code of
            // 0x05. Unlike hasDmResponse, no sub-command byte is checked.
            if ((frame.getData()[16] & 0x7f) == irCommand.getCode()) {
                boolean acknowledged = frame.hasErrorFlag();
                return acknowledged;
            }
        }
        return false;
    }
}
