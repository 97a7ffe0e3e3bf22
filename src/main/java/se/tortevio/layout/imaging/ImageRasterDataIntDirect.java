/*
 * Int-backed reader that stores one packed int per pixel in a buffer that only grows, and reports
 * bits 8 to 15 of each.
 */
package se.tortevio.layout.imaging;

import java.awt.image.WritableRaster;

public class ImageRasterDataIntDirect extends ImageRasterData {

    int[] data;

    public ImageRasterDataIntDirect(WritableRaster raster, int width) {
        super(raster);
        data = new int[width];
    }

    @Override
    public void allocateData(int width) {
        // Allocate if bigger samples than current can store
        if (data.length < width) {
            data = new int[width];
        }
    }

    @Override
    public int getColorElement(int index) {
        // E.g. 0x00AABBCC yields 0xBB.
        return (data[index] >>> 8) & 0xFF;
    }

    @Override
    public void getDataElements(int x, int y, int w, int h) {
        raster.getDataElements(x, y, w, h, data);
    }

}
