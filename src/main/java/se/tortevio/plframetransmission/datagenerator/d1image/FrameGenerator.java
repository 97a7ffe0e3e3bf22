/*
 * Holds the shared steps for turning a label's field data into D1 frames; each subclass supplies
 * its own generate. generateFrameData maps each field's text to segment numbers through the label
 * type's device file. It ORs those numbers into a byte array with one bit per segment.
 * getFrameDataByRegister repeats this for every register in the data. addFlashMaskFrame builds a
 * similar bitmap from the flash fields for price views. It sends that bitmap only when its Base64
 * text differs from the checksum stored on the request, or when generation is forced, and then
 * stores the new value.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.eslconfig.configpojo.DeviceFileInfo;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.CRCCalculator;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.driver.BooleanField;
import se.tortevio.pricerlabel.driver.DeviceField;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.pricerlabel.driver.DeviceFileImpl;
import se.tortevio.pricerlabel.exception.SegmentDataGenerationException;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.serverapi.enums.ViewType;

public abstract class FrameGenerator {

    private static final Logger logger = LogManager.getLogger(FrameGenerator.class);

    /**
     * The label's barcode supplies the type id used to look up the device file, and the PL id for
     * frame headers; the label also gives the short access code.
     */
    protected final PricerLabel label;
    protected final ESLConfigurationServiceInternal internal;


    public FrameGenerator(PricerLabel label, ESLConfigurationServiceInternal internalEsl) {
        this.internal = internalEsl;
        this.label = label;
    }

    /**
     * fgi carries the flags chosen by FrameGeneratorFactory.createFrameGeneratorInfo for this view
     * change.
     */
    public abstract FrameCollectionInfo generate(ESLView newView, PLFTRequest request, ESLFieldData data, FrameGeneratorInfo fgi);

    @Data
    public class FrameCollectionInfo {

        private final List<Frame> frameCollection = new ArrayList<>();
        private boolean addedPriceFrame;
    }

    /**
     * Widens the view's byte page numbers to Integer and keeps the order from getActualPages.
     */
    protected List<Integer> getPageNumbers(ESLView newView) {
        return newView.getActualPages().stream().map(Byte::intValue).collect(Collectors.toList());
    }

    /**
     * Generates the bits representing all input values for the specified register.
     *
     * @param barcode the barcode
     * @return the corresponding bytes (no acs code or checksum added)
     */
    protected static byte[] generateFrameData(
            ESLFieldData data,
            DeviceFile deviceFile,
            int register,
            ValidESLBarcode barcode) {

        logger.trace("L65099 : Generating frame data for register: {}", register);


        // Holds one int per group of 8 segments, each standing for one output byte; 64 segments
        // give 8 entries, and integer division drops any remainder.
        int[] result = new int[(deviceFile.getSegments() / 8)];
        Map<ESLField,ESLFieldData.EslFieldPresentationInfo> fieldMap = data.getFieldData(register);
        // A register with no field data still yields a full-length all-zero bitmap, not null.
        if (fieldMap == null) {
            logger.debug("L65100 : No input data for register.");
        } else {
            for (Map.Entry<ESLField, ESLFieldData.EslFieldPresentationInfo> entry : fieldMap.entrySet()) {
                ESLField eslField = entry.getKey();

                String fieldValue = entry.getValue().getText();

                // A field with null text adds no bits, and the loop goes on with the other fields.
                if (fieldValue == null) {
                    logger.debug("L65298 : Internal debug error. Trying to generate frame for field " + eslField
                            + ", value was null. Recoverable error but should not happen, field gen should not pass this field for transmission.");
                    continue;
                }

                // Fields whose driver name is not in the device file add no bits and raise no
                // error.
                if (deviceFile.getAllDeviceFields().containsKey(eslField.getDriverFieldName())) {
                    DeviceField deviceField = deviceFile.getAllDeviceFields().get(eslField.getDriverFieldName());

                    try {

                        // Text longer than the field's character capacity is cut to that length
                        // before the bit lookup; boolean fields are exempt. With capacity 4,
                        // "12345" becomes "1234".
                        if (fieldValue.length() > deviceField.getNoOfChars() && !(deviceField instanceof BooleanField)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("L65167 : {} Truncating value <{}> for field <{}>, new value <{}>", barcode, fieldValue, deviceField.getName().getName(), fieldValue.substring(0,deviceField.getNoOfChars()));
                            }

                            fieldValue = fieldValue.substring(0,deviceField.getNoOfChars());
                        }

                        // getBits returns the segment numbers to light for this text. Bits from
                        // all fields are ORed together, so a segment set by one field stays set.
                        List<Integer> bits = deviceField.getBits(fieldValue, deviceFile);
                        if (bits != null) {
                            for (Integer b : bits) {
                                result = setBit(result, b);
                            }
                        }
                    } catch (SegmentDataGenerationException e) {
                        logger.warn("L65156 : Unable to generate frames for field: {} with value <{}> : {}",
                                eslField.getDriverFieldName(), fieldValue, e.getMessage(), e);
                        // Any generation failure stops the whole register with
                        // PricerRuntimeException. DataTooLong gets an extra log line because the
                        // truncation above should have kept the text within capacity.
                        if (e.getType() == SegmentDataGenerationException.GenerationErrorType.DataTooLong) {
                            logger.warn("L65166 : Internal error: Data too long, truncation did not do what it was supposed to length {}, value {}",deviceField.getNoOfChars(), fieldValue);
                        }
                        throw new PricerRuntimeException("Unable to generate frames.");
                    }
                }

            }
        }

        return toBytes(result);
    }

    /**
     * Uses the same bitmap layout as generateFrameData, but sets every segment of each flash field
     * that the device file knows, whatever its text. register is used only in the log. An empty
     * flash set gives an all-zero bitmap.
     */
    private static byte[] generateFlashFrameData(
            ESLFieldData data, DeviceFile deviceFile, int register) {
        logger.trace("L65092 : Generating flash frame data for register: {}", register);

        int[] result = new int[(deviceFile.getSegments() / 8)];

        Set<ESLField> flashableFields = data.getFlashFields();
        for (ESLField eslField : flashableFields) {
            if (deviceFile.getAllDeviceFields().containsKey(eslField.getDriverFieldName())) {
                DeviceField deviceField = deviceFile.getAllDeviceFields().get(eslField.getDriverFieldName());

                int[] bits = deviceField.activateAll();

                for (int b : bits) {
                    result = setBit(result, b);
                }
            }
        }
        return toBytes(result);
    }

    /**
     * Each int becomes one byte by keeping its low 8 bits.
     */
    private static byte[] toBytes(int[] wordBits) {
        byte[] bytes = new byte[wordBits.length];
        for (int i = 0; i < wordBits.length; i++) {
            bytes[i] = (byte) wordBits[i];
        }
        return bytes;
    }

    /**
     * Negative bit numbers are ignored. Bit 13 gives byte index 1 and ORs in MASK_VALUES[5]. The
     * array is changed in place and also returned.
     */
    private static int[] setBit(int[] bits, Integer bitNo) {
        if (bitNo >= 0) {
            int p = bitNo / 8;
            int bitMask = DeviceFileImpl.MASK_VALUES[bitNo % 8];
            bits[p] |= bitMask;
        }
        return bits;
    }

    private static final byte[] EMPTY = new byte[0];

    protected static String encodeBase64(byte[] bytes) {
        // With an empty line separator no separator bytes are written, so the Base64 text is one
        // continuous string that can be compared with the stored checksum.
        Base64 base64 = new Base64(100, EMPTY);
        return base64.encodeToString(bytes);
    }

    /**
     * Builds one bitmap per register in data.getRegisters(), all from the same device instance for
     * the label's type.
     */
    protected Map<Integer,byte[]> getFrameDataByRegister(ESLFieldData data) {
        final DeviceFileInfo deviceFileInfo = internal.getDeviceFileInfo(label.getBarcode().getPLTypeId());
        final Map<Integer,byte[]> result = new HashMap<>(data.getRegisters().size());

        for (int register : data.getRegisters() ) {
            result.put(register,generateFrameData(data, deviceFileInfo.getDeviceInstance(), register,label.getBarcode()));
        }

        return result;
    }

    /**
     * Adds the flash mask frame for a price view when its content has changed or frame generation is forced.
     *
     * @param frameCollectionInfo current frame collection information.
     * @param request current request
     * @return updated frame collection.
     */
    protected FrameCollectionInfo addFlashMaskFrame(ESLFieldData data,ESLView newView,
                                                   PLFTRequest request, FrameCollectionInfo frameCollectionInfo,
                                                   FrameGeneratorInfo fgi) {
        // Only price views carry a flash mask; the collection of any other view is returned
        // unchanged.
        if (newView.getType() != ViewType.PRICE) {
            return frameCollectionInfo;
        }

        DeviceFileInfo deviceFileInfo = internal.getDeviceFileInfo(label.getBarcode().getPLTypeId());
        logger.debug("D42566 : {} The register id: {}", label.getBarcode(), ESLType.FLASH_MASK_REGISTER);
        byte[] frameData = generateFlashFrameData(data, deviceFileInfo.getDeviceInstance(), ESLType.FLASH_MASK_REGISTER);

        if (frameData == null) {
            return frameCollectionInfo;
        }

        String frameString = encodeBase64(frameData);

        // When the Base64 text matches the checksum stored for the flash-mask register and
        // generation is not forced, no frame is added, so an unchanged flash state is not sent
        // again.
        if (fgi.isForceFrameGeneration() || !request.getExtension(PLRequestTypeDataD1ChecksumMap.class).getChecksum(ESLType.FLASH_MASK_REGISTER).equals(frameString)) {
            logger.debug("A44864 : {} Sending new segment flash state. Flashing: {}", request::getBarcode, () -> data.getFlashFields().size()!=0);
            // The frame carries the flash on and off times from data; the other literal arguments
            // are passed as written.
            Frame f6Frame = new Frame(PLFrameSpecification.buildLdPageNFrame(label.getBarcode().getPLId(),
                    request.getProtocol().getProtocolCode(),
                    ESLType.FLASH_MASK_REGISTER,
                    label.getAccessCodeShort(),
                    frameData,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) data.getFlashOnTime4Ir(),
                    (byte) data.getFlashOffTime4Ir(),
                    (byte) 96,
                    PLDBManager.getInstance().getStoreKeyCode(),
                    (byte) 0
            ), request);

            f6Frame.setSlot(ESLType.FLASH_MASK_REGISTER);

            // The stored checksum is updated only after the frame is built, so the next comparison
            // uses this bitmap; its CRC is stored alongside.
            request.getExtension(PLRequestTypeDataD1ChecksumMap.class).updateChecksum(ESLType.FLASH_MASK_REGISTER, frameString, CRCCalculator.computeCrc(frameData));
            frameCollectionInfo.getFrameCollection().add(f6Frame);
        }

        return frameCollectionInfo;
    }

 	/**
 	 * Shifts the value one bit left into the first byte and leaves the second byte zero; 3 gives
 	 * {6, 0}.
 	 */
 	public static byte[] toTwoBytes(byte s) {
		byte[] result = new byte[2];
		result[0] = (byte) (s << 1 | 0);
		result[1] = 0;
		return result;
	}

}
