/*
 * Transforms label images in a fixed order: scale to the target size, turn clockwise in quarter
 * turns, then mirror. Turning and mirroring move raw data elements between rasters built from the
 * source's color model, so pixel values are copied rather than drawn again. Scaling copies the
 * same way unless smooth drawing is asked for. When there is no resize, turn or mirror, the input
 * image itself is returned.
 */
package se.tortevio.commons.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Scaling, rotating and mirroring of label images. The result keeps the source's color model, so
 * an indexed label image stays indexed with the same palette.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Scales the image to width x height, turns it clockwise by degrees and then mirrors it.
     *
     * @param degrees          a multiple of 90, negative for counterclockwise
     * @param flipHorizontal   mirror left to right after turning
     * @param flipVertical     mirror top to bottom after turning
     * @param keepAspectRatio  scale to fit within width x height without distorting
     * @param smooth           scale with bilinear interpolation instead of nearest neighbour
     */
    public static BufferedImage scaleAndRotate(BufferedImage image, int degrees, int width, int height, boolean flipHorizontal,
            boolean flipVertical, boolean keepAspectRatio, boolean smooth) {
        if (degrees % 90 != 0) {
            throw new IllegalArgumentException("Only right angles can be turned: " + degrees);
        }
        BufferedImage result = scale(image, width, height, keepAspectRatio, smooth);
        // Any multiple of 90 becomes 0 to 3 clockwise quarter turns: -90 gives ((-1 % 4) + 4) % 4
        // = 3, and 450 gives 5 % 4 = 1.
        int quarterTurns = ((degrees / 90) % 4 + 4) % 4;
        for (int i = 0; i < quarterTurns; i++) {
            // Each turn swaps width and height, and scaling comes first, so the target size
            // applies before turning: a 100x50 target turned once ends as 50x100.
            result = turnClockwise(result);
        }
        if (flipHorizontal || flipVertical) {
            result = flip(result, flipHorizontal, flipVertical);
        }
        return result;
    }

    private static BufferedImage scale(BufferedImage image, int width, int height, boolean keepAspectRatio, boolean smooth) {
        int targetWidth = width;
        int targetHeight = height;
        if (keepAspectRatio) {
            // The smaller ratio makes the whole image fit. For example, 200x100 into 100x100 gives
            // factor 0.5 and a 100x50 result, and Math.max keeps each side at least one pixel.
            double factor = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            targetWidth = Math.max(1, (int) Math.round(image.getWidth() * factor));
            targetHeight = Math.max(1, (int) Math.round(image.getHeight() * factor));
        }
        if (targetWidth == image.getWidth() && targetHeight == image.getHeight()) {
            return image;
        }
        BufferedImage result = createCompatible(image, targetWidth, targetHeight);
        if (smooth) {
            Graphics2D graphics = result.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(image, 0, 0, targetWidth, targetHeight, null);
            } finally {
                graphics.dispose();
            }
            return result;
        }
        WritableRaster source = image.getRaster();
        WritableRaster target = result.getRaster();
        Object pixel = null;
        for (int y = 0; y < targetHeight; y++) {
            // Nearest neighbour: each target pixel takes the source pixel at the same proportional
            // place, and the product is computed in long so it cannot overflow int. A 4-wide
            // source scaled to 2 reads source x 0 and 2.
            int sourceY = (int) ((long) y * image.getHeight() / targetHeight);
            for (int x = 0; x < targetWidth; x++) {
                int sourceX = (int) ((long) x * image.getWidth() / targetWidth);
                pixel = source.getDataElements(sourceX, sourceY, pixel);
                target.setDataElements(x, y, pixel);
            }
        }
        return result;
    }

    private static BufferedImage turnClockwise(BufferedImage image) {
        int height = image.getHeight();
        // A pixel at x, y goes to column height-1-y, row x, in an image whose width is the old
        // height. In a 3x2 image the top-left pixel lands at column 1, row 0, the top-right corner
        // of the 2x3 result.
        return copyPixels(image, height, image.getWidth(), (x, y) -> new int[] { height - 1 - y, x });
    }

    private static BufferedImage flip(BufferedImage image, boolean horizontal, boolean vertical) {
        int width = image.getWidth();
        int height = image.getHeight();
        return copyPixels(image, width, height,
                (x, y) -> new int[] { horizontal ? width - 1 - x : x, vertical ? height - 1 - y : y });
    }

    /**
     * Copies every pixel of the image to the place the mapping gives, in a new image of the given
     * size.
     */
    private static BufferedImage copyPixels(BufferedImage image, int width, int height, PixelMapping mapping) {
        BufferedImage result = createCompatible(image, width, height);
        WritableRaster source = image.getRaster();
        WritableRaster target = result.getRaster();
        Object pixel = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                pixel = source.getDataElements(x, y, pixel);
                int[] to = mapping.map(x, y);
                target.setDataElements(to[0], to[1], pixel);
            }
        }
        return result;
    }

    private interface PixelMapping {
        int[] map(int x, int y);
    }

    private static BufferedImage createCompatible(BufferedImage image, int width, int height) {
        // Building the raster from the source's color model keeps its sample layout and palette.
        WritableRaster raster = image.getColorModel().createCompatibleWritableRaster(width, height);
        return new BufferedImage(image.getColorModel(), raster, image.isAlphaPremultiplied(), null);
    }
}
