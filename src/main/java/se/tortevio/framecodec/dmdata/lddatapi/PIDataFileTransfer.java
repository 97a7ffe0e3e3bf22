/*
 * Packet-info data for a file transfer that keeps a data size and a key code. The IRBytesProvider
 * constructor reads them from payload bytes 1-2 and 14-15, and fillPayload writes them back at the
 * same positions while zeroing the bytes around them. Equals, hashCode and toString use just these
 * two values.
 */
package se.tortevio.framecodec.dmdata.lddatapi;

import java.util.Arrays;

import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

public class PIDataFileTransfer implements PIData {
    private final short dataSize;
    private final short keyCode;

    public PIDataFileTransfer(IRBytesProvider data) {
        // Each two-byte range becomes a short through Utils.bytesToShort with the same flag that
        // fillPayload passes to Utils.shortToBytes, so the two directions agree on byte order.
        final byte payload[] = data.encode(null);
        this.dataSize = Utils.bytesToShort(Arrays.copyOfRange(payload, 1, 3), true);
        this.keyCode = Utils.bytesToShort(Arrays.copyOfRange(payload, 14, 16), true);
    }

    public PIDataFileTransfer(short dataSize, short keyCode, boolean forceOverwrite, boolean supportedGd2000Later,
            byte[] fileName, boolean autostart, boolean compression) {
        this.dataSize = dataSize;
        this.keyCode = keyCode;
    }

    @Override
    public byte[] fillPayload(byte[] payload) {
        // Writes 1-2 and 14-15 from the fields, zeroes 4-13 and 17-18, and leaves 0 and 3 as
        // given; the array needs at least 19 elements or an ArrayIndexOutOfBoundsException is
        // thrown.
        byte[] dataBytes = Utils.shortToBytes(dataSize, true);
        payload[1] = dataBytes[0];
        payload[2] = dataBytes[1];

        payload[4] = 0;

        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;
        payload[8] = 0;
        payload[9] = 0;
        payload[10] = 0;
        payload[11] = 0;
        payload[12] = 0;
        payload[13] = 0;
        byte[] keyCodeBytes = Utils.shortToBytes(keyCode, true);
        payload[14] = keyCodeBytes[0];
        payload[15] = keyCodeBytes[1];

        // ORing with zero leaves byte 16 exactly as the caller set it.
        payload[16] |= 0;
        payload[16] |= 0;

        payload[17] = 0;
        payload[18] = 0;

        return payload;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + dataSize;
        result = prime * result + keyCode;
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
        PIDataFileTransfer other = (PIDataFileTransfer) obj;
        if (dataSize != other.dataSize)
            return false;
        return keyCode == other.keyCode;
    }

    @Override
    public DMIRSourceLDDataPI.PIType getType() {
        return DMIRSourceLDDataPI.PIType.FILE_TRANSFER;
    }

    @Override
    public String toString() {
        return "PIDataFileTransfer [dataSize=" + dataSize + ", keyCode=" + keyCode + "]";
    }

    public short getDataSize() {
        return dataSize;
    }

    public short getKeyCode() {
        return keyCode;
    }
}
