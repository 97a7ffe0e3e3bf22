/*
 * Packet-info data for a read request that selects one of six readable items by a one-byte code.
 * The code sits at payload index 4: the IRBytesProvider constructor reads it from there and
 * fillPayload writes it back there, so a decode followed by an encode keeps it in place. Equality
 * and hashing depend only on the selected item.
 */
package se.tortevio.framecodec.dmdata.lddatapi;

import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

public class PIDataDataRead implements PIData {
    private final DataToRead dataToRead;

    /**
     * Each item pairs the code written to the payload with a length byte, exposed through
     * getLength.
     */
    public enum DataToRead {
        FIRMWARE_VERSION((byte) 0, (byte) 16),
        SYSTEM_ERROR((byte) 1, (byte) 8),
        DISPLAY_UPDATE_COUNT((byte) 2, (byte) 16),
        HW_VERSION((byte) 3, (byte) 8),
        TEMPERATURE((byte) 4, (byte) 8),
        PLTYPE((byte) 5, (byte) 16);

        private final byte code;
        private final byte length;

        DataToRead(byte code, byte length) {
            this.code = code;
            this.length = length;
        }

        public byte getCode() {
            return code;
        }

        public byte getLength() {
            return length;
        }

        /**
         * Maps codes 0 through 5 to the constants in declaration order; any other byte, negative
         * values included, throws IllegalArgumentException.
         */
        public static DataToRead fromCode(byte b) {
            switch (b) {
                case 0:
                    return FIRMWARE_VERSION;
                case 1:
                    return SYSTEM_ERROR;
                case 2:
                    return DISPLAY_UPDATE_COUNT;
                case 3:
                    return HW_VERSION;
                case 4:
                    return TEMPERATURE;
                case 5:
                    return PLTYPE;
                default:
                    throw new IllegalArgumentException("Unknown DataToRead type");
            }
        }
    }

    public PIDataDataRead(IRBytesProvider data) {
        // Encodes the provider with a null argument and takes byte 4 as the code; an array shorter
        // than five bytes throws ArrayIndexOutOfBoundsException, and an unknown code throws
        // IllegalArgumentException.
        this.dataToRead = DataToRead.fromCode(data.encode(null)[4]);
    }

    public PIDataDataRead(DataToRead dataToRead) {
        this.dataToRead = dataToRead;
    }

    @Override
    public byte[] fillPayload(byte[] payload) {
        // Only index 4 is written; every other byte of the caller's array comes back unchanged.
        payload[4] = dataToRead.getCode();
        return payload;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataToRead == null) ? 0 : dataToRead.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PIDataDataRead other = (PIDataDataRead) obj;
        if (dataToRead == null) {
            return other.dataToRead == null;
        } else return dataToRead.equals(other.dataToRead);
    }

    @Override
    public DMIRSourceLDDataPI.PIType getType() {
        return DMIRSourceLDDataPI.PIType.DATA_READ;
    }
}
