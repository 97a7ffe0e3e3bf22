/*
 * Immutable request data naming a label id, a page and an image, plus a flag saying whether a
 * checksum mismatch should force an update.
 */
package se.tortevio.pricerlabel.request;

import java.awt.image.BufferedImage;
import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class PLRequestTypeDataChecksum extends PLRequestTypeDataNoOp {

    private final Long id;
    private final byte page;
    private final BufferedImage image;
    private final boolean forceUpdateIfMismatch;

    /**
     * Names the constructor parameters so that bean-aware deserializers can build the object from
     * named properties.
     */
    @ConstructorProperties({"id", "page", "image", "forceUpdateIfMismatch"})
    public PLRequestTypeDataChecksum(Long id, byte page, BufferedImage image, boolean forceUpdateIfMismatch) {
        this.id = id;
        this.page = page;
        this.image = image;
        this.forceUpdateIfMismatch = forceUpdateIfMismatch;
    }
}
