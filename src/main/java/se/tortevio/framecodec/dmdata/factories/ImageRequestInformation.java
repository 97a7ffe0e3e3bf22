/*
 * Immutable bundle of a PIDataImage compression type, a page byte, a key code, a set of register
 * numbers and three boolean flags. Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package se.tortevio.framecodec.dmdata.factories;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.Data;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;

@Data
public class ImageRequestInformation {
    private final PIDataImage.CompressionType compType;
    private final byte page;
    private final short keyCode;
    private final boolean updateDisplay;
    /**
     * Stored as passed in, with no copy and no null check, so later changes by the caller show
     * through here and in equals and hashCode.
     */
    private final Set<Byte> usedRegisters;
    private final boolean isInfoPage;
    private final boolean setBasePage;

    @ConstructorProperties({"compType", "page", "keyCode", "updateDisplay", "usedRegisters", "isInfoPage", "setBasePage"})
    public ImageRequestInformation(
            final PIDataImage.CompressionType compType, final byte page, final short keyCode,
            final boolean updateDisplay, Set<Byte> usedRegisters, boolean isInfoPage, boolean setBasePage) {
        this.compType = compType;
        this.page = page;
        this.keyCode = keyCode;
        this.updateDisplay = updateDisplay;
        this.usedRegisters = usedRegisters;
        this.isInfoPage = isInfoPage;
        this.setBasePage = setBasePage;
    }
}
