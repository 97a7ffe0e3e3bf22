package se.tortevio.framecodec;

import java.util.Arrays;

/**
 * Data class for all the possible commands for the ESL. Each command
 * has a `code` describing the command number sent in the frame and the
 * `payloadLength` which specifies the fixed size of the payload for a command.
 *
 */
public enum IRCommand {

    /**
     * Codes must stay unique, because fromCode returns the first constant whose code matches, so a
     * repeated code would hide every later constant that uses it.
     */
    SE((byte) 0x00, 0),
    SEL((byte) 0x01, 0),
    SEt((byte) 0x02, 0),
    SYNCH((byte) 0x03, 0),
    FLASHONE((byte) 0x04, 0),
    FLASHONEt((byte) 0x05, 0),
    BUTTONn((byte) 0x06, 0),
    EXDEV((byte) 0x07, 0),
    FLASHALL((byte) 0x08, 0),
    FLASHALLt((byte) 0x09, 0),
    DISPLAY_CTRL((byte) 0x0A, 0),
    FLASHANYt((byte) 0x0B, 0),

    /**
     * Payload lengths are fixed per command, and getTotalLength adds HEADER_SIZE to them, so a
     * changed length changes the expected frame size for that command.
     */
    LDKEY((byte) 0x0C, 2),
    LD2BYTE((byte) 0x0D, 2),
    LDMASTKEY((byte) 0x0E, 2),
    DMEM((byte) 0x0F, 2),
    LDACC((byte) 0x10, 2),
    LDSYSPAR((byte) 0x11, 2),
    LDBMODE((byte) 0x12, 2),
    WATCHDOG((byte) 0x13, 2),
    LOBAT((byte) 0x14, 0),
    LOWLIGHT((byte) 0x15, 0),
    COMSETUP((byte) 0x16, 3),
    PING((byte) 0x17, 0),
    FLASHOFF((byte) 0x18, 0),
    FLASHOFFt((byte) 0x19, 0),
    CHKFLG((byte) 0x1A, 0),
    T_MODE((byte) 0x1B, 0),
    LDADDR_NR((byte) 0x1C, 8),
    LDADDR_R((byte) 0x1D, 8),
    RSTPMODE((byte) 0x1F, 0),
    PRCOK2((byte) 0x20, 0),
    PRCNOK2((byte) 0x21, 0),
    CH2BYTEOKn((byte) 0x22, 0),
    CH2BYTENOKn((byte) 0x23, 0),
    SCROLL1nt((byte) 0x26, 0),
    SCROLL2nt((byte) 0x27, 0),
    SHOW2((byte) 0x28, 0),
    SHOW2L((byte) 0x29, 0),
    SHOW2S((byte) 0x2A, 0),
    SHOWnt((byte) 0x2B, 0),
    PRCOK1((byte) 0x2C, 0),
    PRCNOK1((byte) 0x2D, 0),
    SEALL((byte) 0x30, 0),
    SEALLL((byte) 0x31, 0),

    /**
     * The LDDATA1 to LDDATAn commands all carry 23 payload bytes, giving frames of 23 + 11 = 34
     * bytes.
     */
    LDDATA1((byte) 0x34, 23),
    LDDATA1_FA((byte) 0x35, 23),
    LDDATA1_F1((byte) 0x36, 23),
    LDDATA1_NF((byte) 0x37, 23),
    LDDATA2((byte) 0x38, 23),
    LDDATAn((byte) 0x39, 23),
    LDPAGEn((byte) 0x3A, 32),
    CPMEM((byte) 0x3B, 16),
    BATOK((byte) 0x3C, 0),
    HIGHLIGHT((byte) 0x3D, 0),

    BEEP((byte) 0x3F, 0),



    /* No command supplied ============================================================================================*/
    NOT_A_IR_COMMAND((byte) 0xFF, 0);


    /* Fields =========================================================================================================*/

    private final byte code; // One-byte command
    private final int payloadLength; // Length of the payload

    /**
     * This matches the layout written by Utils.buildFrame: 9 bytes before the payload plus a
     * 2-byte CRC after it.
     */
    private static final int HEADER_SIZE = 11;  // all frame bytes besides the payload, CRC included


    /*===================================================================================================================
      Methods, construct, get and to String
    *==================================================================================================================*/

    /**
     * Standard returning enum constructor, requires fields to be set.
     * @param code IR command byte.
     * @param payloadLength Expected fixed payload length for command, in bytes.
     */
    IRCommand(byte code, int payloadLength) {
        this.code = code;
        this.payloadLength = payloadLength;
    }

    /**
     * Returns IRCommand object based when given a byte.
     * @param code IR Command
     * @return Corresponding IRCommand object, NOT_A_IR_COMMAND if no match is found.
     */
    public static IRCommand fromCode(byte code) {
        // This scans every constant on each call. Codes with no constant, such as 0x1E or 0x3E,
        // map to NOT_A_IR_COMMAND, and so does 0xFF, which is its own code.
        return Arrays.stream(IRCommand.values())
                .filter(irCommand -> irCommand.getCode() == code)
                .findFirst()
                .orElse(NOT_A_IR_COMMAND);
    }


    /**
     * Returns the current length of this IRCommand including header and payload.
     *
     * @return Total length of this command, payload length + header length
     */
    public int getTotalLength() {
        // For example, LDPAGEn gives 32 + 11 = 43 and PING gives 0 + 11 = 11.
        return this.getPayloadLength() + HEADER_SIZE;
    }


    /**
     * Returns the command byte.
     *
     * @return One-byte IR Command real value sent to ESL.
     */
    public byte getCode() {
        return code;
    }


    /**
     * Specifies the fixed payload length for this command, in bytes.
     *
     * @return payload length.
     */
    public int getPayloadLength() {
        return payloadLength;
    }

}
