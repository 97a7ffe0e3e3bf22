/*
 * Mutable holder for one image: its start position, a size value, an enabled flag and the pixel
 * data. toImageInformation packs the width, height and start coordinates as shorts.
 */
package se.tortevio.pricerlabel.dm;

import java.awt.image.BufferedImage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.dmdata.factories.ImageInformation;

public class Image {
    private static final Logger LOG = LogManager.getLogger(Image.class);

    private int startX;
    private int startY;
    /**
     * Set on its own and not derived from bufferedImage.
     */
    private short imageSize;
    private BufferedImage bufferedImage;
    /**
     * Starts false until setEnabled is called.
     */
    private boolean enabled = false;


    public void setStartX(int startX) {
        this.startX = startX;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public short getImageSize() {
        LOG.trace("L42968 : Image Size in Getter Method {}", imageSize);
        return imageSize;
    }

    public void setImageSize(short size) {
        imageSize = size;
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public void setBufferedImage(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }

    /**
     * Needs bufferedImage set, or it throws NullPointerException; the short casts wrap values
     * above 32767.
     */
    public ImageInformation toImageInformation() {
        return new ImageInformation((short) bufferedImage.getWidth(), (short) bufferedImage.getHeight(),
                                    (short)getStartX(), (short)getStartY());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StartX: ");
        builder.append(startX);
        builder.append(", StartY: ");
        builder.append(startY);
        // Unlike toImageInformation, toString accepts a missing image.
        if (null != bufferedImage) {
            builder.append(", Width: ");
            builder.append(bufferedImage.getWidth());
            builder.append(", Hight: ");
            builder.append(bufferedImage.getHeight());
        }
        else {
            builder.append("Buffered Image: null");
        }

        return builder.toString();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
