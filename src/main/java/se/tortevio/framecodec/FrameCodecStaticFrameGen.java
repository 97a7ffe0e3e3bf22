/*
 * Builds fixed IR frames as byte arrays wrapped in Frame. Each frame has a header byte of 0x80
 * ORed with the protocol, four PL id bytes, a command byte, payload bytes, and a trailing CRC16,
 * low byte first, computed over everything before it. Barcode frames come from buildBarcodeBytes;
 * request frames use PLFrameSpecification's ping frame or buildPLBytes, depending on the SEGMENT
 * feature.
 */
package se.tortevio.framecodec;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PLRequest;

public class FrameCodecStaticFrameGen {

    private static final byte ZERO_BYTE = 0x00;
    private static final byte BROADCAST_OPCODE = 0x06;

    public static Frame fromRequest(PLFTRequest request) {
        return new Frame(buildBarcodeBytes(request.getRequest().getBarcode(), request.getProtocol().getProtocolCode()));
    }

    public static Frame fromBarcode(ValidESLBarcode barcode, byte protocol) {
        return new Frame(buildBarcodeBytes(barcode, protocol));
    }

    /**
     * Labels with the SEGMENT feature get PLFrameSpecification's ping frame; all others get the
     * 13-byte LDDATA1 frame that carries a PING_DM command.
     */
    public static Frame fromRequestWithProtocol(PLFTRequest request, byte protocol) {
        if (request.hasFeature(EslFeature.SEGMENT)) {
            return new Frame(PLFrameSpecification.buildPingFrame(request.getBarcode().getPLId(), protocol));
        } else {
            return new Frame(buildPLBytes(request.getRequest(), protocol));
        }
    }

    /**
     * Builds a ping frame addressed to PL id zero.
     *
     * @return static byte array for ping frame
     */
    public static Frame pingFrame(byte protocol) {
        // Layout is the header, four zero id bytes, the PING code, then 0x00, 0xAA and 0x00,
        // followed by two CRC bytes computed over bytes 0 to 8.
        byte[] data = new byte[11];
        data[0] = (byte) (0x80 | protocol);
        data[1] = ZERO_BYTE;
        data[2] = ZERO_BYTE;
        data[3] = ZERO_BYTE;
        data[4] = ZERO_BYTE;
        data[5] = IRCommand.PING.getCode();
        data[6] = 0x00;
        data[7] = (byte) 0xAA;
        data[8] = 0x00;
        // calculate CRC
        byte[] crc = CRCCalculator.computeCrcBytes(data, 9); // data length must not count the CRC
        data[9] = crc[0];
        data[10] = crc[1];

        return new Frame(data);
    }

    private static byte[] buildBarcodeBytes(ValidESLBarcode barcode, byte protocol) {
        byte[] filler = null;

        // The capability reader is looked up on each call. Without SHORT_FRAMES, 23 filler bytes
        // are added and the frame grows from 11 to 34 bytes.
        boolean labelSupportsShortFrame = PricerApplicationContextHolder.getBean(DeviceCapabilityReaderInternal.class).hasFeature(EslFeature.SHORT_FRAMES, barcode);
        if (!labelSupportsShortFrame) {
            filler = buildFillerBytes();
        }

        int fillerLength = filler == null ? 0 : filler.length;

        byte[] data = new byte[11 + fillerLength];

        data[0] = (byte) (0x80 | protocol);

        // Only the first four bytes of the converted id are copied into the frame.
        byte[] plid = Utils.longToBytes(barcode.getPLId());

        data[1] = plid[0];
        data[2] = plid[1];
        data[3] = plid[2];
        data[4] = plid[3];


        data[5] = barcode.isBroadcastESL() ? BROADCAST_OPCODE : IRCommand.PING.getCode();
        // Bytes 7 and 8 stay zero; filler, when present, starts at byte 9.
        data[6] = 0x01;

        if (filler != null) {
            for (int idx = 0; idx < filler.length; idx++) {
                data[9 + idx] = filler[idx];
            }
        }

        // calculate CRC
        byte[] crc = CRCCalculator.computeCrcBytes(data, 11 + fillerLength - 2); // data length must not count the CRC
        // The CRC goes in the last two bytes: at 9 and 10 without filler, computed over 9 bytes,
        // or at 32 and 33 with filler, computed over 32 bytes.
        data[8 + fillerLength + 1] = crc[0];
        data[8 + fillerLength + 2] = crc[1];

        return data;
    }

    private static byte[] buildPLBytes(PLRequest request, byte protocol) {

        byte[] data = new byte[13];

        data[0] = (byte) (0x80 | protocol);

        byte[] plid = Utils.longToBytes(request.getBarcode().getPLId());

        data[1] = plid[0];
        data[2] = plid[1];
        data[3] = plid[2];
        data[4] = plid[3];

        data[5] = IRCommand.LDDATA1.getCode();
        // Bytes 6 to 8 are left zero by array initialization, and the CRC covers bytes 0 to 10.
        data[9] = DMIRCommand.PING_DM.getCode();
        data[10] = 0x01;

        // calculate CRC
        byte[] crc = CRCCalculator.computeCrcBytes(data, 11); // data length must not count the CRC
        data[11] = crc[0];
        data[12] = crc[1];

        return data;
    }

    /**
     * The filler is one 0x00 byte followed by 22 bytes of 0x01, 23 bytes in total.
     */
    private static byte[] buildFillerBytes() {
        byte[] filler = new byte[23];

        filler[0] = 0x00;
        for (int idx = 1; idx <= 22; idx++) {
            filler[idx] = 0x01;
        }

        return filler;
    }
}
