/*
 * Encodes the value into a one-row ZXing bit matrix and paints each dark module as a filled
 * rectangle the full height of the box. The module width is the integer quotient of box width by
 * module count, and the alignment places the remainder. validate checks the type and box that draw
 * then reads without null checks.
 */
package se.tortevio.esl.image.shapes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViolationType;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

/**
 * Draws a field's value as a barcode filling the height of its box. Every module gets the same
 * whole number of pixels, as many as the box width allows, and the alignment places the barcode
 * in the width that is left.
 */
@Getter
@Setter
public class DrawShapeBarcode extends ESLGfxFieldPresentation {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(DrawShapeBarcode.class);

    private BarcodeType barcodeType;
    private Rectangle bounds;
    /**
     * Defaults to LEFT, so a barcode without an alignment starts at the box's left edge.
     */
    private BarcodeAlignment alignment = BarcodeAlignment.LEFT;

    public DrawShapeBarcode() {
    }

    public DrawShapeBarcode(BarcodeType barcodeType, Rectangle bounds, RuleAggregation ruleAggregation,
            RuleAggregation flashRuleAggregation, List<Color> palette) {
        super(ruleAggregation, flashRuleAggregation, palette);
        this.barcodeType = barcodeType;
        this.bounds = bounds;
    }

    @Override
    public void validate() throws ApiConstraintViolationException {
        // The width and height checks also keep the division in draw meaningful, since a
        // zero-width box would always give zero-width modules.
        if (barcodeType == null || bounds == null || bounds.width <= 0 || bounds.height <= 0) {
            throw new ApiConstraintViolationException("Barcode needs a type and a size.", ViolationType.ERROR_WHEN_HANDLING_FIELD);
        }
    }

    /**
     * Draws the barcode; nothing is drawn for an empty value, a value the symbology cannot hold or
     * a barcode wider than the box.
     */
    public void draw(Graphics2D graphics, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        BitMatrix modules;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A zero margin keeps ZXing from adding quiet-zone modules, so the matrix width counts
            // only the barcode's own modules.
            hints.put(EncodeHintType.MARGIN, 0);
            // Asking for width and height 0 gives the minimum size, one matrix column per module.
            modules = new MultiFormatWriter().encode(value, barcodeType.getFormat(), 0, 0, hints);
        } catch (WriterException | IllegalArgumentException e) {
            log.warn("L65261 : Unable to encode <{}> as {}: {}", value, barcodeType, e.getMessage());
            return;
        }
        // For example, a box 200 wide and a code of 68 modules gives 200 / 68 = 2 pixels a module,
        // 136 pixels in all. When there are more modules than pixels the quotient is 0 and nothing
        // is drawn.
        int moduleWidth = bounds.width / modules.getWidth();
        if (moduleWidth == 0) {
            log.warn("L65262 : Barcode <{}> needs {} pixels but has {}, not drawn.", value, modules.getWidth(), bounds.width);
            return;
        }
        int x = bounds.x;
        // Continuing the example, 200 − 136 leaves 64 pixels free, so CENTER shifts the barcode 32
        // to the right and RIGHT shifts it 64.
        int freeWidth = bounds.width - moduleWidth * modules.getWidth();
        if (alignment == BarcodeAlignment.CENTER) {
            x += freeWidth / 2;
        } else if (alignment == BarcodeAlignment.RIGHT) {
            x += freeWidth;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // The palette's second colour is the ink, the first being the label background. Black
            // is used when the palette is missing or has fewer than two colours.
            g.setColor(getPalette() != null && getPalette().size() > 1 ? getPalette().get(1) : Color.BLACK);
            for (int module = 0; module < modules.getWidth(); module++) {
                // Only row 0 is read, since a one-dimensional code has a single row of modules.
                if (modules.get(module, 0)) {
                    g.fillRect(x + module * moduleWidth, bounds.y, moduleWidth, bounds.height);
                }
            }
        } finally {
            g.dispose();
        }
    }
}
