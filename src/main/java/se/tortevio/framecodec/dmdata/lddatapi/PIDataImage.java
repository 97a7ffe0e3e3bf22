/*
 * Packet-info data for an image block: a data size, compression type, page, size and position, key
 * code, a byte of display flags, a register set and optional image bytes. The IRBytesProvider
 * constructor decodes a fixed layout and fillPayload writes the same layout back: size at 1-2,
 * compression at 4, page at 5, width, height, x, y and key code as two-byte pairs from 6 to 15,
 * flags in byte 16, registers in 17-18 and attached data from 19. Sizes above 0xFFFF spill into
 * the upper nibble of byte 17.
 */
package se.tortevio.framecodec.dmdata.lddatapi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

public class PIDataImage implements PIData {
    /**
     * May exceed 16 bits; the low 16 go in bytes 1-2 and the rest in byte 17, flagged by bit 0x04
     * of byte 16.
     */
    private final int dataSize;
    private final CompressionType compType;

    private final byte page;
    private final short width;
    private final short height;
    private final short xPos;
    private final short yPos;

    private final short keyCode;

    private final boolean updateDisplay;
    private final boolean setBasePage;
    /**
     * Stored inverted on the wire: bit 0x01 of byte 16 set means false.
     */
    private final boolean restoreDisplay;
    private final boolean extendedSize;
    private final boolean infoPage;

    /**
     * Decoded from and encoded to bytes 17-18 through Utils; the building constructor swaps null
     * for an empty set so equals and hashCode can call methods on it.
     */
    private final Set<Byte> usedRegisters;
    /**
     * When false, fillPayload skips the register write, leaving bytes 17-18 as given apart from
     * the size and info-page bits; the decoding constructor sets it true.
     */
    private final boolean supportsSetBasepage;

    private final boolean scrollFlag;
    private final boolean inverse;

    private final boolean flashing;

    /**
     * Optional image bytes copied to index 19 onward; null means none, and the decoding
     * constructor sets it to null.
     */
    private final byte[] payload;
    /**
     * When true, fillPayload writes only bytes 1-15 and the updateDisplay bit.
     */
    private final boolean headerOnly;

    /**
     * Wire codes are 0 for no compression and 2 for run-length; fromCode throws
     * IllegalArgumentException for anything else, so decoding a block with another code fails.
     */
    public enum CompressionType {
        NONE((byte) 0),
        RUNNING_LENGTH((byte) 2);

        private final byte code;

        CompressionType(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }

        public static CompressionType fromCode(byte code) {
            switch (code) {
                case 0:
                    return NONE;
                case 2:
                    return RUNNING_LENGTH;
                default:
                    throw new IllegalArgumentException("Unknown packet info type");
            }
        }
    }

    public PIDataImage(IRBytesProvider imageDataContainer) {
        byte[] payload = imageDataContainer.encode(null);
        // Offsets below are relative to index 1, where the data size starts; e.g. firstDataByte +
        // 15 is byte 16, the flag byte.
        int firstDataByte = 1;

        int size = Utils.bytesToShort(Arrays.copyOfRange(payload, firstDataByte, firstDataByte + 2), true);
        compType = CompressionType.fromCode(payload[firstDataByte + 3]);
        page = payload[firstDataByte + 4];
        width = Utils.bytesToShort(Arrays.copyOfRange(payload, firstDataByte + 5, firstDataByte + 7), true);
        height = Utils.bytesToShort(Arrays.copyOfRange(payload, firstDataByte + 7, firstDataByte + 9), true);
        xPos = Utils.bytesToShort(Arrays.copyOfRange(payload, firstDataByte + 9, firstDataByte + 11), true);
        yPos = Utils.bytesToShort(Arrays.copyOfRange(payload, firstDataByte + 11, firstDataByte + 13), true);
        keyCode = Utils.bytesToShort(Arrays.copyOfRange(payload, firstDataByte + 13, firstDataByte + 15), true);

        // Byte 16 flags: 0x80 update, 0x40 scroll, 0x20 inverse, 0x10 flashing, 0x08 base page,
        // 0x04 extended size and 0x01 inverted restore; 0x02, set by fillPayload when image bytes
        // are attached, is not decoded.
        updateDisplay = (payload[firstDataByte + 15] & 0b10000000) == 0b10000000;
        setBasePage = (payload[firstDataByte + 15] & 0b00001000) == 0b00001000;
        scrollFlag = (payload[firstDataByte + 15] & 0b01000000) == 0b01000000;
        inverse = (payload[firstDataByte + 15] & 0b00100000) == 0b00100000;
        flashing = (payload[firstDataByte + 15] & 0b00010000) == 0b00010000;
        restoreDisplay = !((payload[firstDataByte + 15] & 0b00000001) == 0b00000001);
        // A decoded block carries no image bytes and is not header-only, so re-encoding it writes
        // the full flag and register bytes.
        headerOnly = false;
        this.payload = null;

        // Bytes 17-18 become the register set via Utils.zeroBitRegisters; byte 17 also holds the
        // info-page bit and any size nibble, and those bits go into the same conversion.
        usedRegisters = Utils.zeroBitRegisters(Utils.bytesToShort(Arrays.copyOfRange(payload, firstDataByte + 16, firstDataByte + 18), true));
        supportsSetBasepage = true;

        extendedSize = (payload[firstDataByte + 15] & 0b00000100) == 0b00000100;
        infoPage = (payload[firstDataByte + 16] & 0b00001000) == 0b00001000;

        // the upper nibble of byte 17 carries bits 16-19 of an extended data size
        if ((payload[16] & 0b00000100) == 0b00000100) {
            // Example: with 0x04 set in byte 16 and byte 17 = 0x10, the nibble adds 0x10 << 12 =
            // 0x10000, so a stored 0x2345 decodes to 0x12345.
            size += (payload[17] & 0b11110000) << 12;
        }

        dataSize = size;
    }

    /**
     * Builds a block for encoding; a dataSize over 0xFFFF is accepted and split by fillPayload,
     * and headerOnly limits what gets written.
     */
    public PIDataImage(
            int dataSize, CompressionType compType, byte page, short width, short height, short xPos, short yPos, short keyCode,
            boolean updateDisplay, boolean setBasePage, Set<Byte> usedRegisters, boolean supportsSetBasepages, boolean scrollFlag,
            boolean inverse, boolean flashing, byte[] payload, boolean restoreDisplay, boolean headerOnly, boolean extendedSize,
            boolean infoPage) {
        this.dataSize = dataSize;
        this.compType = compType;
        this.page = page;
        this.width = width;
        this.height = height;
        this.xPos = xPos;
        this.yPos = yPos;
        this.keyCode = keyCode;
        this.updateDisplay = updateDisplay;
        this.setBasePage = setBasePage;
        this.usedRegisters = usedRegisters == null ? new HashSet<>() : usedRegisters;
        this.supportsSetBasepage = supportsSetBasepages;
        this.scrollFlag = scrollFlag;
        this.inverse = inverse;
        this.flashing = flashing;
        this.payload = payload;
        this.restoreDisplay = restoreDisplay;
        this.headerOnly = headerOnly;
        this.extendedSize = extendedSize;
        this.infoPage = infoPage;
        Utils.registersToBytes(usedRegisters);
    }

    @Override
    public byte[] fillPayload(byte[] payload) {
        // Casting to short keeps the low 16 bits; e.g. 0x12345 writes 0x2345 here, and the 1 goes
        // to byte 17 further down.
        payload[1] = Utils.shortToBytes((short) dataSize, true)[0];
        payload[2] = Utils.shortToBytes((short) dataSize, true)[1];

        payload[4] = this.compType.getCode();
        payload[5] = this.page;
        payload[6] = Utils.shortToBytes(this.width, true)[0];
        payload[7] = Utils.shortToBytes(this.width, true)[1];
        payload[8] = Utils.shortToBytes(this.height, true)[0];
        payload[9] = Utils.shortToBytes(this.height, true)[1];
        payload[10] = Utils.shortToBytes(this.xPos, true)[0];
        payload[11] = Utils.shortToBytes(this.xPos, true)[1];
        payload[12] = Utils.shortToBytes(this.yPos, true)[0];
        payload[13] = Utils.shortToBytes(this.yPos, true)[1];
        payload[14] = Utils.shortToBytes(this.keyCode, true)[0];
        payload[15] = Utils.shortToBytes(this.keyCode, true)[1];

        // Flags are ORed into byte 16, so bits the caller already set stay set; only this one is
        // written for a header-only block.
        if (this.updateDisplay) {
            payload[16] |= 0x80;
        }

        if (!headerOnly) {

            if (this.setBasePage) {
                payload[16] |= 0x08;
            }

            if (this.scrollFlag) {
                payload[16] |= 0x40;
            }

            if (this.inverse) {
                payload[16] |= 0x20;
            }

            if (this.flashing) {
                payload[16] |= 0x10;
            }

            if (this.payload != null) {
                payload[16] |= 0x02;
            }

            if (!this.restoreDisplay) {
                payload[16] |= 0x01;
            }

            // Registers are assigned before the size nibble and info-page bit are ORed into byte
            // 17; assigning them later would wipe those bits.
            if (supportsSetBasepage) {
                byte[] registers = Utils.registersToBytes(usedRegisters);
                payload[17] = registers[0];
                payload[18] = registers[1];
            }

            if (this.extendedSize) {
                payload[16] |= 0x04;
            }

            // Bit 0x04 is set for a large size even when extendedSize is false. For 0x12345,
            // sizeExtension is 1 and byte 17 gets 0x10 ORed in, which the decoding constructor
            // shifts back by 12.
            if (this.dataSize > 0xFFFF) {
                payload[16] |= 0x04;
                byte sizeExtension = (byte) (this.dataSize >> 16);
                payload[17] |= sizeExtension << 4;
            }

            if (this.infoPage) {
                payload[17] |= 0b00001000;
            }

            // The target array needs at least 19 plus the image-byte count elements, or
            // System.arraycopy throws IndexOutOfBoundsException; getPayloadSize reports that
            // count.
            if (this.payload != null) {
                System.arraycopy(this.payload, 0, payload, 19, this.payload.length);
            }
        }

        return payload;
    }

    /**
     * Compares every field except the image bytes and headerOnly, so a decoded block can equal a
     * built one that carries data; the instanceof test lets subclasses compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PIDataImage)) {
            return false;
        }
        PIDataImage that = (PIDataImage) o;
        if (this.dataSize != that.dataSize) {
            return false;
        }
        if (this.inverse != that.inverse) {
            return false;
        }
        if (this.scrollFlag != that.scrollFlag) {
            return false;
        }
        if (this.height != that.height) {
            return false;
        }
        if (this.keyCode != that.keyCode) {
            return false;
        }
        if (this.page != that.page) {
            return false;
        }
        if (this.setBasePage != that.setBasePage) {
            return false;
        }
        if (this.flashing != that.flashing) {
            return false;
        }
        if (this.supportsSetBasepage != that.supportsSetBasepage) {
            return false;
        }
        if (this.updateDisplay != that.updateDisplay) {
            return false;
        }
        if (this.restoreDisplay != that.restoreDisplay) {
            return false;
        }
        if (this.width != that.width) {
            return false;
        }
        if (this.xPos != that.xPos) {
            return false;
        }
        if (this.yPos != that.yPos) {
            return false;
        }
        if (this.compType != that.compType) {
            return false;
        }
        if (!this.usedRegisters.equals(that.usedRegisters)) {
            return false;
        }
        if (this.extendedSize != that.extendedSize) {
            return false;
        }
        return this.infoPage == that.infoPage;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, each folded in with 31, so equal objects
        // hash alike; compType must be non-null or this throws NullPointerException.
        int hash = 31 * dataSize + this.compType.hashCode();
        hash = 31 * hash + page;
        hash = 31 * hash + width;
        hash = 31 * hash + height;
        hash = 31 * hash + xPos;
        hash = 31 * hash + yPos;
        hash = 31 * hash + keyCode;
        hash = 31 * hash + (updateDisplay ? 1 : 0);
        hash = 31 * hash + (setBasePage ? 1 : 0);
        hash = 31 * hash + usedRegisters.hashCode();
        hash = 31 * hash + (this.supportsSetBasepage ? 1 : 0);
        hash = 31 * hash + (this.scrollFlag ? 1 : 0);
        hash = 31 * hash + (this.inverse ? 1 : 0);
        hash = 31 * hash + (this.flashing ? 1 : 0);
        hash = 31 * hash + (this.restoreDisplay ? 1 : 0);
        hash = 31 * hash + (this.extendedSize ? 1 : 0);
        hash = 31 * hash + (this.infoPage ? 1 : 0);

        return hash;
    }

    @Override
    public String toString() {
        // Shows the geometry, key, page, update and base-page fields and the registers; the
        // scroll, inverse, flashing, restore, extended-size and info-page flags, headerOnly and
        // the image bytes are left out.
        return "PIDataImage{" +
                "dataSize=" + dataSize +
                ", compType=" + compType +
                ", page=" + page +
                ", width=" + width +
                ", height=" + height +
                ", xPos=" + xPos +
                ", yPos=" + yPos +
                ", keyCode=" + keyCode +
                ", updateDisplay=" + updateDisplay +
                ", setBasePage=" + setBasePage +
                ", usedRegisters=" + usedRegisters +
                ", supportsSetBasepage=" + supportsSetBasepage +
                '}';
    }

    @Override
    public DMIRSourceLDDataPI.PIType getType() {
        return DMIRSourceLDDataPI.PIType.IMAGE;
    }

    public int getDataSize() {
        return dataSize;
    }

    public CompressionType getCompressionType() {
        return compType;
    }

    public byte getPage() {
        return page;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public short getXPos() {
        return xPos;
    }

    public short getYPos() {
        return yPos;
    }

    public short getKeyCode() {
        return keyCode;
    }

    public boolean isUpdateDisplay() {
        return updateDisplay;
    }

    public boolean isSetBasePage() {
        return setBasePage;
    }

    public Set<Byte> getUsedRegisters() {
        return usedRegisters;
    }

    public boolean isSupportsSetBasepage() {
        return supportsSetBasepage;
    }

    /**
     * Length of the attached image bytes, or zero when none, matching the PIData default.
     */
    @Override
    public int getPayloadSize() {
        return payload != null ? payload.length : 0;
    }
}
