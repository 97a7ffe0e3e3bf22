/*
 * Holds an image width, height and x/y position as shorts, with Lombok @Data generating accessors,
 * equals, hashCode and toString.
 */
package se.tortevio.framecodec.dmdata.factories;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.Setter;

@Data
public class ImageInformation {
    /**
     * Width alone gets a setter and can change after construction, and equals and hashCode include
     * it.
     */
    @Setter
    private short width;
    private final short height;
    private final short xPos;
    private final short yPos;

    @ConstructorProperties({"width", "height", "xPos", "yPos"}) public ImageInformation(
            final short width, final short height, final short xPos, final short yPos) {
        this.width = width;
        this.height = height;
        this.xPos = xPos;
        this.yPos = yPos;
    }
}
