/*
 * Builds one frame chain that uploads firmware to every DM label listed in the request, marking
 * each label's firmware state UNKNOWN first. Each label gets a frame from its barcode followed by
 * a prepare frame whose layout depends on the upgrade protocol. V8 then adds one broadcast long
 * frame, while V9 adds 140 ping frames. Next come a frame for the request's own barcode, the
 * firmware in 192-byte broadcast packets numbered from 0, and a final verify frame. Every data
 * frame carries the same sequence byte as its pipe, and the chain is stored through
 * PLFTDataGeneratorUtil.sendFrameChain.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceVerifyDM;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUploadFirmware;

public class PLFTDataGeneratorDMUploadFirmware extends PLFTDataGeneratorBase {
    private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorDMUploadFirmware.class);
    private final PLRequestTypeDataUploadFirmware firmware;
    private final CommonServices commonServices;

    public PLFTDataGeneratorDMUploadFirmware(PLFTRequest plftRequest, PLRequestTypeDataUploadFirmware firmware, CommonServices commonServices) {
        super(plftRequest);
        this.firmware = firmware;
        this.commonServices = commonServices;
    }

    @Override
    public void generate() {
        List<Frame> frameChain = new ArrayList<>();
        DMPLFrameSpecification spec = DMPLFrameSpecification.getInstance();
        // One sequence value is taken per upload and reused as the pipe of every data frame below.
        byte firmwareUploadPacketId = spec.nextSequence();
        byte dest = plftRequest.getProtocol().getProtocolCode();

        for (ValidESLBarcode barcode : firmware.getAllDmEslsForFWUpgrade()) {
            logger.debug("L46144 : {} Adding label to firmware upgrade batch with id {}", barcode, firmwareUploadPacketId);
            // The state is reset for each label before any frame is built, regardless of the later
            // outcome.
            commonServices.getPricerLabelPersistentPropertiesService().updateFirmwareState(barcode, FirmwareState.UNKNOWN);
            frameChain.add(FrameCodecStaticFrameGen.fromBarcode(barcode, dest));

            // A protocol other than V8 or V9 adds no prepare frame for the label.
            switch (firmware.getFirmwareUpgradeProtocol()) {
            case V9:
                byte[] prepareDataBytes = spec.buildExtendedFrame(firmware.getFirmware().length, (short) barcode.getPLTypeId(),
                        firmware.getFirmwareVersion().getHardwareRevision(), firmware.getFirmwareVersion().getFirmwareVersion());
                frameChain.add(buildFrame(barcode, dest, firmwareUploadPacketId, prepareDataBytes));
                break;
            case V8:
                byte[] prepareDataBytes2 = spec.buildShortFrame((short) barcode.getPLTypeId(),
                        firmware.getFirmwareVersion().getHardwareRevision());
                frameChain.add(buildFrame(barcode, dest, firmwareUploadPacketId, prepareDataBytes2));
                break;
            }
        }

        ValidESLBarcode pl = ValidESLBarcode.getBroadcastBarcode();
        if (firmware.getFirmwareUpgradeProtocol() == PLRequestTypeDataUploadFirmware.FirmwareUpgradeProtocol.V8) {
            // The long frame uses the type id of the first listed label, so an empty label list
            // throws IndexOutOfBoundsException here.
            byte[] prefix = spec.buildLongFrame(firmware.getFirmware().length, (short) firmware.getAllDmEslsForFWUpgrade().get(0).getPLTypeId(),
                    firmware.getFirmwareVersion().getHardwareRevision());
            frameChain.add(buildFrame(pl, dest, firmwareUploadPacketId, prefix));
        } else {
            // For V9, 140 ping frames take the place of the broadcast long frame.
            for (int i = 0; i < 140; i++) {
                frameChain.add(FrameCodecStaticFrameGen.pingFrame(dest));
            }
        }

        frameChain.add(FrameCodecStaticFrameGen.fromBarcode(plftRequest.getRequest().getBarcode(), dest));

        // Counter written as 2 bytes in front of each chunk. For example, 500 bytes gives chunks
        // of 192, 192 and 116 bytes with ids 0, 1 and 2.
        int packetId = 0x0000;
        byte[][] packets = splitIntoChunks(firmware.getFirmware());
        logger.debug("L46145 : Using firmware {} for upgrade with id {}", firmware.getFirmwareVersion(), firmwareUploadPacketId);
        for (byte[] packetData : packets) {
            frameChain
            .add(buildFrame(pl, dest, firmwareUploadPacketId, spec.buildPrefixedFrame(ByteCharConvUtil.convertToByteArray(packetId, 2), packetData)));
            packetId++;
        }
        // The verify frame closes the chain after the last firmware packet.
        frameChain.add(buildFrame(pl, dest, firmwareUploadPacketId, new DMIRSourceVerifyDM().encode()));
        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), frameChain);
    }

    @Override
    public boolean isChained() {
        return true;
    }

    /**
     * Builds a barcode frame with pipe id
     *
     * @param pl            The barcode
     * @param dest          The destination
     * @param pipe          The pipe number
     * @param providerFrame The frame data
     * @return a {@link Frame} frame
     */
    private Frame buildFrame(ValidESLBarcode pl, byte dest, int pipe, byte[] providerFrame) {
        // The pipe is narrowed to a byte, and the fixed 0 argument is passed through to
        // Utils.buildBarcodeFrame.
        return Utils.buildBarcodeFrame(pl, dest, 0, (byte) pipe, providerFrame);
    }

    /**
     * Splits a firmware into chunks of the appropriate size
     *
     * @param firmware the firmware as a byte array
     * @return byte blocks
     */
    private byte[][] splitIntoChunks(byte[] firmware) {
        // 0xC0 is 192 bytes per chunk.
        int maxChunkSize = 0xC0;
        int currentIndex = 0;
        int packet = 0;
        // Ceiling division: for 500 bytes, (500 + 191) / 192 = 3 slots, and empty firmware gives
        // zero slots.
        byte[][] chunks = new byte[(firmware.length + maxChunkSize - 1) / maxChunkSize][];

        // Copies full 192-byte chunks while a whole one still fits.
        while (currentIndex + maxChunkSize <= firmware.length) {
            currentIndex += maxChunkSize;
            chunks[packet++] = Arrays.copyOfRange(firmware, currentIndex - maxChunkSize, currentIndex);
        }

        // Leftover chunk
        if (currentIndex < firmware.length) {
            // Only reached when the length is not a multiple of 192; it fills the last slot with
            // the remainder.
            chunks[packet] = Arrays.copyOfRange(firmware, currentIndex, firmware.length);
        }

        return chunks;
    }
}
