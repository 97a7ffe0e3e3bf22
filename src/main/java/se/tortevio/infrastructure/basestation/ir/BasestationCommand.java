/*
 * Maps each basestation command to its one-byte code. buildGetParFrame writes TD_GETPAR's code
 * into a frame, and the CMD_ constants in BasestationFrameSpecification must stay equal to these
 * codes.
 */
package se.tortevio.infrastructure.basestation.ir;

public enum BasestationCommand {
    TD_TRIRPL(1),

    TD_IRTXMASK(2),

    TD_SETPAR(3),

    TD_GETPAR(4),

    TD_SETTRXPAR(5),

    TD_GETTRXPAR(6),

    TD_WRMEM(7),

    TD_RDMEM(8),

    TD_FILLMEM(9),

    TD_CALCCHK(10),

    TD_DLPLD(11),

    TD_GO(12),

    TD_RAMTST(13),

    TD_TRXLOCCMD(14),

    TD_TRXLOCCMD2(15),

    TD_IRRXMASK(16),

    TD_CABLE_CMD(17),

    TD_GETPAR_STATUS(18),

    TD_IMAGE(32),

    TD_PACKET(33),

    TD_SWITCHENV(34);


    private int code;

    BasestationCommand(int code) {
        this.code = code;
    }

    /**
     * Codes here run from 1 to 34, so casting to byte never changes a value; for example,
     * TD_SWITCHENV still gives 34.
     */
    public byte getCode() {
        return (byte) code;
    }
}
