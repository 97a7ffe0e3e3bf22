/*
 * Immutable holder for an image and its transmission details. Lombok's @Data generates getters, a
 * constructor for the five final fields, equals, hashCode and toString.
 */
package se.tortevio.plframetransmission;

import lombok.Data;
import se.tortevio.framecodec.dmdata.factories.ImageInformation;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;

@Data
public class ImageTransmissionInfo {

    private final ImageInformation information;
    private final BitArrayImage image;
    private final boolean compressed;
    private final boolean minimalImage;
    private final int uncompressedImageSize;

    public PIDataImage.CompressionType getCompressionType() {
        // A compressed image is reported as RUNNING_LENGTH and any other as NONE.
        return isCompressed() ? PIDataImage.CompressionType.RUNNING_LENGTH : PIDataImage.CompressionType.NONE;
    }

}
