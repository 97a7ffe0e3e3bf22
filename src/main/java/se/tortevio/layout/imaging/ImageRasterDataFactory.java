/*
 * Picks the raster reader that matches the image's data buffer type, passing width to size the
 * initial buffer: byte buffers get the four-bytes-per-pixel reader, int buffers the packed-int
 * reader.
 */
package se.tortevio.layout.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

public final class ImageRasterDataFactory {

    private ImageRasterDataFactory() {
        ;
    }

    public static ImageRasterData getImageRasterData(BufferedImage bufferedImage, int width) {
        WritableRaster raster = bufferedImage.getRaster();

        final int dataType = raster.getDataBuffer().getDataType();
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:
                return new ImageRasterDataByteComponent(raster, width);
            case DataBuffer.TYPE_INT:
                return new ImageRasterDataIntDirect(raster, width);
            // Any other buffer type, such as short or float, is rejected.
            default:
                throw new IllegalArgumentException("Unknown data buffer type: " + dataType);
        }
    }

}
