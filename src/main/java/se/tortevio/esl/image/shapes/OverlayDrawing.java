/*
 * Holds what a sticker page needs to draw: its size in points, the view's field data and the file
 * service. draw clips and whitens the sticker area, then reuses EslImageImpl.drawFields, so
 * stickers and label images share the same shape drawing. The print page wrapper calls draw after
 * moving the origin to the printable corner.
 */
package se.tortevio.esl.image.shapes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.esl.image.impl.EslImageImpl;
import se.tortevio.eslconfig.configpojo.ESLFieldData;

/**
 * A label's overlay view drawn for a printed sticker: its graphic fields on white, one pixel of
 * the overlay to one printer point (1/72 inch).
 */
public class OverlayDrawing {

    private final Dimension size;
    private final ESLFieldData eslFieldData;
    private final EslFileService eslFileService;

    public OverlayDrawing(Dimension size, ESLFieldData eslFieldData, EslFileService eslFileService) {
        // The size is copied on the way in and out, so callers changing their Dimension cannot
        // alter the clip and fill area.
        this.size = new Dimension(size);
        this.eslFieldData = eslFieldData;
        this.eslFileService = eslFileService;
    }

    public Dimension getSizeInPoints() {
        return new Dimension(size);
    }

    /**
     * Draws the sticker with its top left corner at the origin; nothing is drawn outside it.
     */
    public void draw(Graphics2D graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // The clip is set on a copy before the fill and the fields, so fields reaching past
            // the sticker leave nothing on the rest of the page. The caller's graphics keep their
            // own clip.
            g.clipRect(0, 0, size.width, size.height);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size.width, size.height);
            EslImageImpl.drawFields(g, eslFieldData, eslFileService);
        } finally {
            g.dispose();
        }
    }
}
