/*
 * Wraps one overlay drawing as a Printable page, so a print job can render it through the print
 * method at the page's printable corner.
 */
package se.tortevio.esl.image;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import se.tortevio.esl.image.shapes.OverlayDrawing;

/**
 * One sticker page of a print job. The page format gives the sticker's size, so the drawing is
 * placed at the page's printable origin as it is.
 */
public class PrintableDrawing implements Printable {

    private final OverlayDrawing drawing;

    public PrintableDrawing(OverlayDrawing drawing) {
        this.drawing = drawing;
    }

    public OverlayDrawing getDrawing() {
        return drawing;
    }

    /**
     * Each page of the book holds its own drawing, so every page index asked for exists.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        // Works on a copy of the graphics so the translation does not leak into the caller's
        // context, and the finally block disposes the copy even when drawing throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // Shifts the origin to the imageable corner, so the drawing's (0,0) lands where the
            // printer can mark.
            g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            drawing.draw(g);
        } finally {
            g.dispose();
        }
        return PAGE_EXISTS;
    }
}
