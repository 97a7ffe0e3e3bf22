/*
 * Names the two flash settings of a segment price view, each tied to a fixed byte.
 */
package se.tortevio.eslconfig.configpojo;

import lombok.Getter;

/**
 * Whether the fields of a segment price view flash: none, or any of them. The mode is the value
 * sent to the label.
 */
@Getter
public enum FlashModes {
    FLASH_OFF((byte) 0),
    FLASH_ANY((byte) 1);

    private final byte mode;

    FlashModes(byte mode) {
        this.mode = mode;
    }
}
