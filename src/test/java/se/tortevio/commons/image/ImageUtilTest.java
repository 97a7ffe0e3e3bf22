/*
 * Rotates a 3 by 2 binary image a quarter turn each way without scaling and checks the new size,
 * the moved pixel and the unchanged color model.
 */
package se.tortevio.commons.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageUtilTest {

    @Test
    public void turnsByQuarterTurnsKeepingTheColorModel() {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_BINARY);
        // Only pixel (0,0) is white. Turned 90 degrees, the 3 by 2 image becomes 2 by 3 with that
        // pixel at (1,0), and turned -90 degrees it lands at (0,2).
        image.setRGB(0, 0, 0xFFFFFFFF);

        BufferedImage right = ImageUtil.scaleAndRotate(image, 90, 3, 2, false, false, false, false);
        assertEquals(2, right.getWidth());
        assertEquals(3, right.getHeight());
        assertEquals(0xFFFFFFFF, right.getRGB(1, 0));
        assertEquals(image.getColorModel(), right.getColorModel());

        BufferedImage left = ImageUtil.scaleAndRotate(image, -90, 3, 2, false, false, false, false);
        assertEquals(0xFFFFFFFF, left.getRGB(0, 2));
    }
}
