/*
 * Abstract holder of a WritableRaster whose subclasses keep a reusable buffer, fill it from a
 * raster region and return one 8-bit value per pixel.
 */
package se.tortevio.layout.imaging;

import java.awt.image.WritableRaster;

public abstract class ImageRasterData {

    protected WritableRaster raster;

    public ImageRasterData(WritableRaster raster) {
        this.raster = raster;
    }

    public abstract void allocateData(int elements);

    public abstract void getDataElements(int x, int y, int w, int h);

    public abstract int getColorElement(int index);

}
