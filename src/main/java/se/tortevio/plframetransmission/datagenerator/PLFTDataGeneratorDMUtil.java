package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;

/**
 * Utility class for DM transmission generation
 */
public class PLFTDataGeneratorDMUtil {

    private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorDMUtil.class);

    /**
     * Creates a data frame for the requested page
     *
     * @param dataType    the data type of the data to transfer
     * @param page        the page
     * @param keyCode     the key code
     * @param keyPage     if the key code is the key code for the provided page
     * @param providerIds the set of provider event ids used
     * @param plftRequest the {@link PLFTRequest}
     * @return the created {@link Frame} to send in transmission
     */
    public static Frame createFrame(short dataType, int page, int keyCode, boolean keyPage, Set<Byte> providerIds,
                                    PLFTRequest plftRequest) {
        // keyPage states whether keyCode belongs to the given page.
        byte[] providerData = DMPLFrameSpecification.getInstance().buildStatusFrame(page, keyCode, keyPage, providerIds,
                                                                                    false);
        return new Frame(DMPLFrameSpecification.getInstance().buildDataFrame(plftRequest.getBarcode().getPLId(),
                plftRequest.getProtocol().getProtocolCode(), dataType, providerData));
    }

    /**
     * Splits an image into the correct size for the selected ESL type.
     *
     * @param plftRequest       the request
     * @param bitArrayImage     the image.
     * @param disableExtraFrame Flags if the first block is passed on as it is, without a packet number prefix.
     * @return the bytes to transmit in each frame
     */
    public static List<byte[]> splitImageIntoFrames(PLFTRequest plftRequest, BitArrayImage bitArrayImage,
                                                    boolean disableExtraFrame) {
        int maxLength = plftRequest.getRequest().getEslDriverType().getSupportedFrameLength(plftRequest.getBarcode());
        // Labels without SHORT_FRAMES get every block padded to the full frame size, the last one
        // included.
        List<byte[]> set = splitImageBytes(bitArrayImage, maxLength, !plftRequest.hasFeature(EslFeature.SHORT_FRAMES));

        if (!set.isEmpty() && set.get(0) != null) {
            logger.debug("L67226 : {} Frame length used for data part of frame transmission: {}", // NOSONAR
                    plftRequest.getBarcode(), set.get(0).length);
        }

        // With disableExtraFrame, block 0 is passed on raw and the following blocks are numbered
        // from 0. For 4 blocks that gives raw, 0, 1, 2. Without it they are numbered 0, 1, 2, 3.
        int index = 0;
        byte[] packet = new byte[2];
        List<byte[]> frameBytes = new ArrayList<>();
        while (index < set.size()) {
            if (!disableExtraFrame || index != 0) {
                int packetId = index;
                if (disableExtraFrame) {
                    packetId = index - 1;
                }
                byte[] imageData = set.get(index);
                // The 16-bit packet id is written high byte first. Ids above 65535 wrap.
                packet[0] = (byte) ((short) packetId >> 8);
                packet[1] = (byte) packetId;
                frameBytes.add(DMPLFrameSpecification.getInstance().buildPrefixedFrame(packet, imageData));
                index++;
            } else {
                index++;
                frameBytes.add(set.get(0));
            }
        }
        return frameBytes;
    }

    /**
     * Splits the image data in byte blocks
     *
     * @param image           the image
     * @param maxBytesInFrame the maximum size for the data
     * @param isXlLabelType   if every block, the last one included, gets the full frame size
     * @return the byte blocks
     */
    protected static List<byte[]> splitImageBytes(BitArrayImage image, int maxBytesInFrame, boolean isXlLabelType) {

        // image.getLength() is in bits. 1000 bits with a 24 byte frame gives ceil(1000 / 192) = 6
        // blocks.
        int frameSize = (int) Math.ceil((double) image.getLength() / (maxBytesInFrame * 8));
        List<byte[]> bytes = new ArrayList<>(frameSize);
        byte[] imageBuffer = image.getData();
        for (int i = 0; i < frameSize; i++) {
            // Arrays.copyOfRange pads with zeros past the end of the buffer. That is how full-size
            // blocks get filled out.
            if (isXlLabelType || i + 1 != frameSize) {
                bytes.add(Arrays.copyOfRange(imageBuffer, i * maxBytesInFrame,
                        (i + 1) * maxBytesInFrame));
            } else {
                // Double division, so the ceiling counts a partial last byte. In the 1000 bit
                // example the last block spans bytes 120 to min(125, 144), which is 5 bytes.
                double denominator = 8d;
                bytes.add(Arrays.copyOfRange(imageBuffer, i * maxBytesInFrame,
                        (int) Math.min(Math.ceil(image.getLength() / denominator),
                                (i + 1) * maxBytesInFrame)));
            }
        }
        return bytes;
    }
}
