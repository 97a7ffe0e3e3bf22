/*
 * Finds the bounding box of the pixels that differ between two equally sized layout images and
 * returns that area cut from the old image with its top-left offset, or null when no partial image
 * results. compareAssumeForSpeed narrows the box with whole-row scans from the top and bottom,
 * then column scans inside that row band from the left and right, each through compareRGBValuesWH
 * with reused buffers. getAnchoredImage then widens the box to 8-pixel boundaries when the driver
 * or firmware needs it, falling back to full width if its checks fail.
 */
package se.tortevio.layout.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.layout.imaging.exception.SizeDifferenceException;
import se.tortevio.pricerlabel.dm.FirmwareFeature;
import se.tortevio.pricerlabel.dm.Image;

public final class ImageComparator {

    private static final Logger log = LogManager.getLogger(ImageComparator.class);

    private ImageComparator() {
        ;
    }

    public static Image compare(BufferedImage bufferedImageLayoutNew, BufferedImage bufferedImageLayoutOld,
                                EslDriverType eslDriverType, ValidESLBarcode eslBarcode) throws SizeDifferenceException {
        return compareAssumeForSpeed(bufferedImageLayoutNew, bufferedImageLayoutOld, eslDriverType, eslBarcode);
    }

    /**
     * Pairs a picture with the x and y of its top-left corner in the full layout.
     */
    private static Image returnHelper(BufferedImage img, int x, int y) {
        Image image = new Image();
        image.setBufferedImage(img);
        image.setStartX(x);
        image.setStartY(y);
        return image;
    }

    /**
     * Returns false at the first differing pixel of a w-by-h block. The new raster is read as four
     * bytes per pixel, the old as one int per pixel, so both arrays must hold at least w*h pixels;
     * the fourth byte and the top byte of each int are ignored.
     */
    private static boolean compareRGBValuesWH(final int x, final int y, final int w, final int h,
                                              final WritableRaster rasterNew, final WritableRaster rasterOld,
                                              byte[] bytes, int[] ints) {
        rasterNew.getDataElements(x, y, w, h, bytes);
        rasterOld.getDataElements(x, y, w, h, ints);
        for (int i = 0; i < w * h; i++) {
            // E.g. bytes 0x12, 0x34, 0x56 form 0x123456, matching an old int of 0xFF123456 once
            // masked.
            int color = (bytes[i * 4 + 0] & 0xff) << 16
                    | (bytes[i * 4 + 1] & 0xff) << 8
                    | (bytes[i * 4 + 2] & 0xff);
            if (color != (ints[i] & 0x00ffffff)) {
                // if different, don't continue with this line
                return false;
            }
        }
        return true;
    }

    public static Image compareAssumeForSpeed(BufferedImage bufferedImageLayoutNew,
                                              BufferedImage bufferedImageLayoutOld,
                                              EslDriverType eslDriverType, ValidESLBarcode eslBarcode)
            throws SizeDifferenceException {
        boolean matched = false;
        int x0 = -1, y0 = -1, x1 = -1, y1 = -1;
        int w, h;

        // With no new image the whole old image is returned at 0,0; with no old image, or neither,
        // nothing is returned.
        if (bufferedImageLayoutNew == null && bufferedImageLayoutOld == null) {
            return null;
        }

        if (bufferedImageLayoutNew == null) {
            return returnHelper(bufferedImageLayoutOld, 0, 0);
        }

        if (bufferedImageLayoutOld == null) {
            return null;
        }

        if (bufferedImageLayoutNew.equals(bufferedImageLayoutOld)) {
            return null;
        }
        w = bufferedImageLayoutNew.getWidth(null);
        h = bufferedImageLayoutNew.getHeight(null);
        int ow = bufferedImageLayoutOld.getWidth(null);
        int oh = bufferedImageLayoutOld.getHeight(null);

        log.debug("L44607 : {} Input image size: {}x{}", eslBarcode, w, h);

        if ((w != ow) || (h != oh)) {
            throw new SizeDifferenceException(w, h, ow, oh);
        }

        int y = 0;

        // Buffers sized for one row, reused by every row comparison and by column comparisons
        // unless regrown below.
        byte[] byteTmp = new byte[w * 4];
        int[] intTmp = new int[w];

        // Stops at the first row from the top with a differing pixel; if no row differs, matched
        // stays false and null is returned.
        while (!matched && y < h) {
            matched = !compareRGBValuesWH(0, y, w, 1, bufferedImageLayoutNew.getRaster(),
                    bufferedImageLayoutOld.getRaster(), byteTmp, intTmp);
            y++;
        }
        if (matched) {
            // y is already one past the differing row: row 3 leaves y at 4, so y0 is 3.
            y0 = --y;
            y = h;
            // Scans rows h-1 down to y0, testing before decrementing; row y0 is known to differ,
            // so y1 is always set and y1 >= y0.
            while (y1 == -1 && y-- > y0) {
                if (!compareRGBValuesWH(0, y, w, 1, bufferedImageLayoutNew.getRaster(),
                        bufferedImageLayoutOld.getRaster(), byteTmp, intTmp)) {
                    y1 = y;
                }
            }

            int x = -1;
            int th = y1 - y0 + 1; //y0 and y1 has already been set here

            // A column comparison reads th pixels, so with w=10 and th=25 the buffers grow to 100
            // bytes and 25 ints.
            if (th > w) {
                byteTmp = new byte[th * 4];
                intTmp = new int[th];
            }

            // Left scan within rows y0..y1; row y0 holds a differing pixel, so some column matches
            // and x0 gets set.
            while (x0 == -1 && x++ < w) {
                if (!compareRGBValuesWH(x, y0, 1, th, bufferedImageLayoutNew.getRaster(),
                        bufferedImageLayoutOld.getRaster(), byteTmp, intTmp)) {
                    x0 = x;
                }
            }
            x = w;
            // Right scan from column w-1 down to x0, so x1 >= x0.
            while (x1 == -1 && x-- > x0) {
                if (!compareRGBValuesWH(x, y0, 1, th, bufferedImageLayoutNew.getRaster(),
                        bufferedImageLayoutOld.getRaster(), byteTmp, intTmp)) {
                    x1 = x;
                }
            }
        }

        if (matched) {
            int tw = x1 - x0 + 1;
            int th = y1 - y0 + 1;
            return getAnchoredImage(bufferedImageLayoutOld, x0, y0, tw, th, eslDriverType, eslBarcode);
        }
        return null;
    }

    public static Image getAnchoredImage(final BufferedImage bufferedImage, final int x, final int y, int w, final int h,
                                         final EslDriverType driver, final ValidESLBarcode eslBarcode) {
        int startX = x;
        int imageWidth = w;

        if (driver.hasFeature(EslFeature.ALIGNED_TO_8BIT, eslBarcode) ||
                FirmwareFeature.isFirmwareAtLeast(FirmwareFeature.FIRMWARE_4112, eslBarcode)) {
            // Rounds the left edge down and the width up to multiples of 8: x=13, w=7 gives startX
            // 8 and width 12, then 16, covering columns 8 to 23.
            int blockPadding = x % 8;
            startX = x - blockPadding;
            imageWidth = w + blockPadding;
            blockPadding = imageWidth % 8;
            if (blockPadding > 0) {
                imageWidth += 8 - blockPadding;
            }

            {  // Consistency assurance - must be at least as big an area as expected, and not too big
                // Clipping can leave a width that is not a multiple of 8, which the last check
                // accepts only when the area ends at the right border; an image 21 wide turns the
                // example into columns 8 to 20.
                int bufWidth = bufferedImage.getWidth();
                if (startX + imageWidth > bufWidth) {
                    imageWidth = bufWidth - startX;
                }
                // Each failed check logs an error and falls back to the full image width from
                // column 0; y and h are never changed.
                if (startX > x) {
                    log.error("L65943 : Internal error in image generation, error im partial update calculations. " +
                                    "Using full image, x=" + x + " y=" + y + " w=" + w + " h= " + h);
                    startX = 0;
                    imageWidth = bufferedImage.getWidth();
                } else {
                    if (x + w > startX + imageWidth) {
                        log.error("L65942 : Internal error in image generation, error im partial update calculations. " +
                                        "Using full image, x=" + x + " y=" + y + " w=" + w + " h= " + h);
                        startX = 0;
                        imageWidth = bufferedImage.getWidth();
                    } else {
                        if (startX % 8 != 0) {
                            log.error("L65564 : Internal error in image generation, error im partial update " +
                                            "calculations. Using full image, x=" + x + " y=" + y + " w=" + w
                                            + " h= " + h);
                            startX = 0;
                            imageWidth = bufferedImage.getWidth();
                        } else {
                            if ((imageWidth % 8 != 0) && (startX + imageWidth != bufWidth)) {
                                log.error("L65565 : Internal error in image generation, error im partial update " +
                                                "calculations. Using full image, x=" + x + " y=" + y + " w=" + w
                                                + " h= " + h);
                                startX = 0;
                                imageWidth = bufferedImage.getWidth();
                            }
                        }
                    }
                }
            }
        }
        log.debug("L44608 : {} Partial image size: {}x{}", eslBarcode, imageWidth, h);
        // getSubimage shares pixel data with bufferedImage rather than copying it.
        return returnHelper(bufferedImage.getSubimage(startX, y, imageWidth, h), startX, y);
    }

}
