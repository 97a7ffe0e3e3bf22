/*
 * Packet-info data for a firmware version made of a version short, a sub-version short and a
 * variant byte. Decoding from an IRBytesProvider reads bytes 1-2, 4-5 and 6, and fillPayload
 * writes the same positions, leaving index 0 and 3 untouched. The extended flag records only which
 * constructor built the object: true for the three-value one, false otherwise; equals and hashCode
 * ignore it.
 */
package se.tortevio.framecodec.dmdata.lddatapi;

import java.util.Arrays;

import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

public class PIDataFirmware implements PIData {
    private final short version;
    private final short subVersion;
    private final byte variant;
    private final boolean extended;

    public PIDataFirmware(IRBytesProvider firmwareContainer) {
        byte[] bytes = firmwareContainer.encode(null);
        // The encoded array must hold at least seven elements, since byte 6 is read directly.
        version = Utils.bytesToShort(Arrays.copyOfRange(bytes, 1, 3), true);
        subVersion = Utils.bytesToShort(Arrays.copyOfRange(bytes, 4, 6), true);
        variant = bytes[6];
        extended = false;
    }

    public PIDataFirmware(short version, short subVersion, byte variant) {
        this.version = version;
        this.subVersion = subVersion;
        this.variant = variant;
        this.extended = true;
    }

    /**
     * Version-only form: sub-version and variant are zero, so fillPayload writes zeros at indexes
     * 4-6.
     */
    public PIDataFirmware(short version) {
        this.version = version;
        this.subVersion = 0;
        this.variant = 0;
        this.extended = false;
    }

    @Override
    public byte[] fillPayload(byte[] payload) {
        byte[] dataBytes = Utils.shortToBytes(version, true);
        payload[1] = dataBytes[0];
        payload[2] = dataBytes[1];

        dataBytes = Utils.shortToBytes(subVersion, true);
        payload[4] = dataBytes[0];
        payload[5] = dataBytes[1];
        payload[6] = variant;
        return payload;
    }

    @Override
    public DMIRSourceLDDataPI.PIType getType() {
        return DMIRSourceLDDataPI.PIType.FIRMWARE;
    }

    public boolean isExtended() {
        return extended;
    }

    /**
     * Because extended is left out, an object decoded from bytes equals one built with the
     * three-value constructor from the same numbers.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + version;
        result = prime * result + variant;
        result = prime * result + subVersion;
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
        PIDataFirmware other = (PIDataFirmware) obj;
        if (version != other.version)
            return false;
        if (variant != other.variant)
            return false;
        return subVersion == other.subVersion;
    }
}
