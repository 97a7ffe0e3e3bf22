/*
 * Byte-backed reader that stores four bytes per pixel in a buffer that only grows, and reports
 * each pixel's second byte.
 */
package se.tortevio.layout.imaging;

import java.awt.image.WritableRaster;

public class ImageRasterDataByteComponent extends ImageRasterData {

    byte[] data;

    public ImageRasterDataByteComponent(WritableRaster raster, int width) {
        super(raster);
        data = new byte[width * 4];
    }

    @Override
    public void allocateData(int width) {
        // Allocate if bigger samples than current can store
        if (data.length < width * 4) {
            data = new byte[width * 4];
        }
    }

    @Override
    public int getColorElement(int index) {
        // Pixel i maps to byte 4*i+1, masked to 0..255; e.g. pixel 2 reads byte 9.
        return data[(index * 4) + 1] & 0xFF;
    }

    @Override
    public void getDataElements(int x, int y, int w, int h) {
        raster.getDataElements(x, y, w, h, data);
    }

}
