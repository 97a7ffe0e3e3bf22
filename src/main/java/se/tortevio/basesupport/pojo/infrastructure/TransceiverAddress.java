/*
 * Converts transceiver addresses between the zero-based form held here, the one-based database and
 * text forms, and the on-air byte. Equality and ordering both use the port and the cable index, so
 * sorting agrees with equals.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The address of a transceiver on its base station: the port, 0 to 31, and the cable index, 0
 * to 3, both counted from zero. The database and the link trx group text count both from one.
 * On the air the address is one byte, the port in the low five bits and the cable index in bits
 * 5 and 6.
 */
@Getter
@EqualsAndHashCode
public class TransceiverAddress implements Serializable, Comparable<TransceiverAddress> {
    private static final long serialVersionUID = 1L;

    private final int portNo;
    private final int cableIndex;

    /**
     * No range check is made here; values outside 0-31 and 0-3 are kept as given.
     */
    public TransceiverAddress(int portNo, int cableIndex) {
        this.portNo = portNo;
        this.cableIndex = cableIndex;
    }

    /** From the one-based port and cable index the database holds. */
    public static TransceiverAddress createInstanceFromDB(int portNo, int cableIndex) {
        return new TransceiverAddress(portNo - 1, cableIndex - 1);
    }

    public int getPortNoForDB() {
        return portNo + 1;
    }

    public int getCableIndexForDB() {
        return cableIndex + 1;
    }

    /** The one-based "port:cable" form, as in "3:1" for port 2 on cable 0. */
    public String getTrxAddressDB() {
        return getPortNoForDB() + ":" + getCableIndexForDB();
    }

    /** The address byte of the base station frames. */
    public byte getTRXAddressData() {
        // Port 2 on cable 1 gives (1 << 5) | 2 = 0x22. Bit 7 is always zero, and bits beyond the
        // masks are dropped, so port 33 gives the same byte as port 1.
        return (byte) (((cableIndex & 0x03) << 5) | (portNo & 0x1F));
    }

    /** Orders by cable index, then by port. */
    @Override
    public int compareTo(TransceiverAddress o) {
        if (cableIndex != o.cableIndex) {
            return Integer.compare(cableIndex, o.cableIndex);
        }
        return Integer.compare(portNo, o.portNo);
    }

    @Override
    public String toString() {
        return getTrxAddressDB();
    }
}
