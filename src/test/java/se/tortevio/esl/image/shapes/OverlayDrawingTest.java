/*
 * Renders one centred text box through OverlayDrawing and checks pixel by pixel that black appears
 * inside the box and that every pixel outside it is white. The field data links a Gfx field to its
 * DrawShapeTextBox presentation with a value on page 0. That link is what OverlayDrawing reads to
 * find what to draw.
 */
package se.tortevio.esl.image.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.RuleAggregation;

public class OverlayDrawingTest {

    @Test
    public void textIsDrawnOnWhiteInsideItsBoxOnly() {
        Rectangle box = new Rectangle(20, 10, 60, 20);
        // Ten W characters at size 30 cannot fit a 60 by 20 box, so the check outside the box also
        // shows that overflowing text is clipped to it.
        DrawShapeTextBox text = new DrawShapeTextBox(box, HorizontalAnchor.CENTER, VerticalAnchor.CENTER, "SansSerif", 30,
                true, false, false, false, false, RuleAggregation.Any, RuleAggregation.All, Arrays.asList(Color.WHITE, Color.BLACK));
        ESLField field = new ESLField(new ConfigId(1), FieldPresentationType.Gfx, 0);
        field.addPresentation(text);
        ESLFieldData data = new ESLFieldData();
        data.addFieldData(0, field, new ESLFieldData.EslFieldPresentationInfo(text, "WWWWWWWWWW"));

        // A new TYPE_INT_RGB image starts black and is not cleared here, so white outside the box
        // shows that OverlayDrawing paints the background itself.
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        new OverlayDrawing(new Dimension(100, 40), data, null).draw(g);
        g.dispose();

        int inside = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 100; x++) {
                boolean black = image.getRGB(x, y) == Color.BLACK.getRGB();
                // Rectangle.contains treats the right and bottom edges as outside, so pixels at x
                // 80 or y 30 must be white.
                if (box.contains(x, y)) {
                    inside += black ? 1 : 0;
                } else {
                    assertEquals("pixel " + x + "," + y, Color.WHITE.getRGB(), image.getRGB(x, y));
                }
            }
        }
        assertTrue(inside > 0);
    }
}
