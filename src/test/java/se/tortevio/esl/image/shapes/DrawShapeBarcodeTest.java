/*
 * Draws barcodes with DrawShapeBarcode on a white image and reads them back with ZXing's
 * Code128Reader from one pixel row. row turns an image row into a BitArray of black pixels, which
 * is the form decodeRow takes. The tests check that a centred Code128 decodes, sits evenly inside
 * its box and leaves rows above the box white, and that a barcode too wide for its box draws
 * nothing.
 */
package se.tortevio.esl.image.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;

import se.tortevio.serverapi.enums.RuleAggregation;

public class DrawShapeBarcodeTest {

    /**
     * Images are 40 pixels high and start all white, so any black pixel came from the barcode.
     */
    private static BufferedImage draw(DrawShapeBarcode barcode, String value, int width) {
        BufferedImage image = new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, 40);
        barcode.draw(g, value);
        g.dispose();
        return image;
    }

    private static BitArray row(BufferedImage image, int y) {
        BitArray row = new BitArray(image.getWidth());
        for (int x = 0; x < image.getWidth(); x++) {
            // Only exact black counts as a bar, so grey or blended pixels read as white.
            if (image.getRGB(x, y) == Color.BLACK.getRGB()) {
                row.set(x);
            }
        }
        return row;
    }

    @Test
    public void drawnCode128ReadsBackCentredInItsBox() throws Exception {
        // The box starts at x 10 and is 300 wide inside a 340 wide image, and the colour list
        // holds white then black.
        DrawShapeBarcode barcode = new DrawShapeBarcode(BarcodeType.Code128, new Rectangle(10, 5, 300, 30), RuleAggregation.Any,
                RuleAggregation.All, Arrays.asList(Color.WHITE, Color.BLACK));
        barcode.setAlignment(BarcodeAlignment.CENTER);
        BufferedImage image = draw(barcode, "4711ABC", 340);

        BitArray row = row(image, 20);
        assertEquals("4711ABC", new Code128Reader().decodeRow(20, row, null).getText());
        // Only whole module widths are used; the free pixels are split on both sides.
        int first = row.getNextSet(0);
        int last = image.getWidth() - 1;
        while (!row.get(last)) {
            last--;
        }
        assertEquals(10 + 300 - 1 - last, first - 10, 1);
        // Row 4 lies above the box, which starts at y 5, so it must hold no black pixel;
        // getNextSet returns the width when no bit is set.
        assertTrue(row(image, 4).getNextSet(0) == image.getWidth());
    }

    @Test
    public void barcodeWiderThanItsBoxIsNotDrawn() {
        DrawShapeBarcode barcode = new DrawShapeBarcode(BarcodeType.Code128, new Rectangle(0, 0, 40, 40), RuleAggregation.Any,
                RuleAggregation.All, Arrays.asList(Color.WHITE, Color.BLACK));
        // Sixteen characters do not fit in 40 pixels, so row 20 stays white and getNextSet returns
        // 40.
        BufferedImage image = draw(barcode, "0123456789ABCDEF", 40);
        assertEquals(40, row(image, 20).getNextSet(0));
    }
}
