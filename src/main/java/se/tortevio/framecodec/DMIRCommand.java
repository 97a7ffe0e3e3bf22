/*
 * Maps each one-byte DM IR command code to a typed source class, so raw IR bytes can be parsed
 * into a source and a source turned back into bytes. Parsing calls fromCode on the first byte,
 * then createSource, which passes the whole bytes provider to the constant's constructor
 * reference. Serializing goes through createBytesProvider, whose lambda only checks that the
 * source is the constant's own class and returns it, because each of those source classes is
 * itself an IRBytesProvider. Any byte not listed falls back to NOT_A_DM_IR_COMMAND.
 */
package se.tortevio.framecodec;

import se.tortevio.framecodec.dmdata.DMIRBytesProviderFactory;
import se.tortevio.framecodec.dmdata.DMIRSourceAledOnNOk;
import se.tortevio.framecodec.dmdata.DMIRSourceAledOnOk;
import se.tortevio.framecodec.dmdata.DMIRSourceBatNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceBatOK;
import se.tortevio.framecodec.dmdata.DMIRSourceCheckEslFeatureNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceCheckEslFeatureOK;
import se.tortevio.framecodec.dmdata.DMIRSourceFWNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceFWOK;
import se.tortevio.framecodec.dmdata.DMIRSourceFactory;
import se.tortevio.framecodec.dmdata.DMIRSourceHWNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceHWOK;
import se.tortevio.framecodec.dmdata.DMIRSourceLDAccDM;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataDM;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataDMNoAck;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;
import se.tortevio.framecodec.dmdata.DMIRSourcePageCRCNOK;
import se.tortevio.framecodec.dmdata.DMIRSourcePageCRCOK;
import se.tortevio.framecodec.dmdata.DMIRSourcePingDM;
import se.tortevio.framecodec.dmdata.DMIRSourcePreVerifyDM;
import se.tortevio.framecodec.dmdata.DMIRSourceSetBasePageNDM;
import se.tortevio.framecodec.dmdata.DMIRSourceSetMasterKeyDM;
import se.tortevio.framecodec.dmdata.DMIRSourceUnknown;
import se.tortevio.framecodec.dmdata.DMIRSourceVerifyDM;

public enum DMIRCommand {
    /**
     * Each constant takes its code, source constructor, length and bytes provider lambda in that
     * order. The lambda throws IllegalArgumentException naming the actual class when it is given a
     * source of another type, for example a DMIRSourcePingDM passed to VERIFY_DM.
     */
    VERIFY_DM(((byte) 0x01), DMIRSourceVerifyDM::new, 1, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceVerifyDM) { return (DMIRSourceVerifyDM) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    /**
     * Length 4 here, as for LDDATA_PI, PAGE_CRC_OK and PAGE_CRC_NOK; each length is fixed per
     * constant and is not taken from the data.
     */
    SET_MASTERKEY_DM(((byte) 0x03), DMIRSourceSetMasterKeyDM::new, 4, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceSetMasterKeyDM) { return (DMIRSourceSetMasterKeyDM) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    LDACC_DM(((byte) 0x04), DMIRSourceLDAccDM::new, 3, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceLDAccDM) { return (DMIRSourceLDAccDM) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    LDDATA_PI(((byte) 0x05), DMIRSourceLDDataPI::new, 4, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceLDDataPI) { return (DMIRSourceLDDataPI) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    /**
     * Code 0x10 stands apart from the 0x0n group. fromCode must have a matching case for every
     * code listed here, or that byte parses as NOT_A_DM_IR_COMMAND.
     */
    SET_BASE_PAGEn_DM(((byte) 0x10), DMIRSourceSetBasePageNDM::new, 7, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceSetBasePageNDM) { return (DMIRSourceSetBasePageNDM) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    /**
     * LDDATA_DM and LDDATA_DM_NOACK differ only in code and source class; both have length 3.
     */
    LDDATA_DM(((byte) 0x20), DMIRSourceLDDataDM::new, 3, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceLDDataDM) { return (DMIRSourceLDDataDM) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    LDDATA_DM_NOACK(((byte) 0x21), DMIRSourceLDDataDMNoAck::new, 3, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceLDDataDMNoAck) { return (DMIRSourceLDDataDMNoAck) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    /**
     * Most of the remaining constants form OK/NOK pairs on consecutive codes that share a length:
     * battery 1, FW 3, ALED 3, page CRC 4, HW 2, feature 5.
     */
    BAT_OK(((byte) 0x3A), DMIRSourceBatOK::new, 1, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceBatOK) { return (DMIRSourceBatOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    BAT_NOK(((byte) 0x3B), DMIRSourceBatNOK::new, 1, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceBatNOK) { return (DMIRSourceBatNOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    FW_OK(((byte) 0x43), DMIRSourceFWOK::new, 3, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceFWOK) { return (DMIRSourceFWOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    FW_NOK(((byte) 0x44), DMIRSourceFWNOK::new, 3, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceFWNOK) { return (DMIRSourceFWNOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    /**
     * This code is also written into byte 9 of the frame built by
     * FrameCodecStaticFrameGen.buildPLBytes.
     */
    PING_DM(((byte) 0x48), DMIRSourcePingDM::new, 1, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourcePingDM) { return (DMIRSourcePingDM) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    PRE_VERIFY_DM(((byte) 0x51), DMIRSourcePreVerifyDM::new, 1, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourcePreVerifyDM) { return (DMIRSourcePreVerifyDM) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    ALED_ON_OK(((byte) 0x52), DMIRSourceAledOnOk::new, 3, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceAledOnOk) { return (DMIRSourceAledOnOk) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    ALED_ON_NOK(((byte) 0x53), DMIRSourceAledOnNOk::new, 3, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceAledOnNOk) { return (DMIRSourceAledOnNOk) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    PAGE_CRC_OK(((byte) 0x54), DMIRSourcePageCRCOK::new, 4, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourcePageCRCOK) { return (DMIRSourcePageCRCOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    PAGE_CRC_NOK(((byte) 0x55), DMIRSourcePageCRCNOK::new, 4, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourcePageCRCNOK) { return (DMIRSourcePageCRCNOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    HW_OK(((byte) 0x56), DMIRSourceHWOK::new, 2, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceHWOK) { return (DMIRSourceHWOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    HW_NOK(((byte) 0x57), DMIRSourceHWNOK::new, 2, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceHWNOK) { return (DMIRSourceHWNOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    /**
     * The feature pair has length 5; only SET_BASE_PAGEn_DM, at 7, is longer.
     */
    HWFEATURE_OK(((byte) 0x5A), DMIRSourceCheckEslFeatureOK::new, 5, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceCheckEslFeatureOK) { return (DMIRSourceCheckEslFeatureOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    HWFEATURE_NOK(((byte) 0x5B), DMIRSourceCheckEslFeatureNOK::new, 5, dmIRSource -> {
        if (dmIRSource instanceof DMIRSourceCheckEslFeatureNOK) { return (DMIRSourceCheckEslFeatureNOK) dmIRSource; }
        throw new IllegalArgumentException("Unable to create bytes provider from : " + dmIRSource.getClass());
    }),

    /**
     * Fallback for unlisted codes. Its length of -1 is the only negative length, and its lambda
     * returns null, so serializing through this constant gives null rather than throwing.
     */
    NOT_A_DM_IR_COMMAND(((byte) 0xFF), DMIRSourceUnknown::new, -1, dmIRSource -> null);


    /**
     * Raw command byte; codes of 0x80 and above, such as 0xFF, are negative once stored in a byte.
     */
    private final byte code;
    /**
     * Value set per constant, from 1 up to 7, or -1 for the unknown command.
     */
    private final int length;
    /**
     * Builds the typed source from a bytes provider when parsing.
     */
    private final DMIRSourceFactory sourceFactory;
    /**
     * Turns a source back into a bytes provider when serializing.
     */
    private final DMIRBytesProviderFactory bytesProviderFactory;

    /**
     * Arguments come in the order code, source factory, length, bytes provider factory, which
     * differs from the field order.
     */
    DMIRCommand(byte code, DMIRSourceFactory sourceFactory, int length, DMIRBytesProviderFactory bytesProviderFactory) {
        this.code = code;
        this.sourceFactory = sourceFactory;
        this.bytesProviderFactory = bytesProviderFactory;
        this.length = length;
    }

    /**
     * Switches on the signed byte. Every listed case lies between 0x01 and 0x5B, so each compares
     * as written; for example, 0x54 yields PAGE_CRC_OK. The switch repeats the constant codes
     * instead of searching values(), so the cases and the constants must be kept in step.
     */
    public static DMIRCommand fromCode(byte code) {
        switch (code) {
            case 0x01:
                return VERIFY_DM;
            case 0x03:
                return SET_MASTERKEY_DM;
            case 0x04:
                return LDACC_DM;
            case 0x05:
                return LDDATA_PI;
            case 0x10:
                return SET_BASE_PAGEn_DM;
            case 0x20:
                return LDDATA_DM;
            case 0x21:
                return LDDATA_DM_NOACK;
            case 0x3A:
                return BAT_OK;
            case 0x3B:
                return BAT_NOK;
            case 0x43:
                return FW_OK;
            case 0x44:
                return FW_NOK;
            case 0x48:
                return PING_DM;
            case 0x51:
                return PRE_VERIFY_DM;
            case 0x52:
                return ALED_ON_OK;
            case 0x53:
                return ALED_ON_NOK;
            case 0x54:
                return PAGE_CRC_OK;
            case 0x55:
                return PAGE_CRC_NOK;
            case 0x56:
                return HW_OK;
            case 0x57:
                return HW_NOK;
            case 0x5A:
                return HWFEATURE_OK;
            case 0x5B:
                return HWFEATURE_NOK;
            // Every code not listed here, including 0xFF, resolves to NOT_A_DM_IR_COMMAND.
            default:
                return NOT_A_DM_IR_COMMAND;
        }
    }

    /**
     * Delegates to this constant's constructor reference. The caller chooses the command, so this
     * method does not check that the bytes start with this code.
     */
    public IRSource<DMIRCommand> createSource(IRBytesProvider irBytesProvider) {
        return sourceFactory.create(irBytesProvider);
    }

    /**
     * Runs the type-checking lambda, so a source of the wrong class throws
     * IllegalArgumentException, and NOT_A_DM_IR_COMMAND returns null.
     */
    public IRBytesProvider createBytesProvider(IRSource<DMIRCommand> irSource) {
        return bytesProviderFactory.create(irSource);
    }

    public byte getCode() {
        return code;
    }

    /**
     * Returns -1 for NOT_A_DM_IR_COMMAND, so a caller that uses the result as a size must handle
     * that case.
     */
    public int getLength() {
        return length;
    }
}
