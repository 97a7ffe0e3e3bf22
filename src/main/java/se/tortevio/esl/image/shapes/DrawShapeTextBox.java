/*
 * Renders text inside a clipped box. draw gets the base font from baseFont and splits the text
 * into lines with layout. When shrinkToFit is set, it lowers the size one point at a time and lays
 * the text out again until fits accepts the lines or the size reaches 1. The final lines are
 * placed as a block by the vertical anchor and line by line by the horizontal anchor, using the
 * final font's metrics. validate checks the box, font name and size that draw relies on.
 */
package se.tortevio.esl.image.shapes;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViolationType;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

/**
 * Draws a field's text into a box: one line per line of the text, optionally wrapped at spaces to
 * the box width and shrunk until it fits, placed by the anchors. The font is an ESL font file of
 * that name when the file service holds one, otherwise a font of the system.
 */
@Getter
@Setter
public class DrawShapeTextBox extends ESLGfxFieldPresentation {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(DrawShapeTextBox.class);

    private Rectangle bounds;
    private HorizontalAnchor horizontalAnchor;
    private VerticalAnchor verticalAnchor;
    private String fontName;
    /**
     * This is the size the text starts at. Shrinking lowers only a local font while drawing and
     * never changes this field.
     */
    private int fontSize;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    /**
     * With shrinking off, the text keeps fontSize and any overflow is cut off by the clip.
     */
    private boolean shrinkToFit;
    /**
     * Without word wrap, lines break only at the text's own line breaks.
     */
    private boolean wordWrap;
    /**
     * Null draws in the palette's second colour, the first being the background.
     */
    private Color foregroundColor;

    public DrawShapeTextBox() {
    }

    public DrawShapeTextBox(Rectangle bounds, HorizontalAnchor horizontalAnchor, VerticalAnchor verticalAnchor, String fontName,
            int fontSize, boolean bold, boolean italic, boolean underline, boolean shrinkToFit, boolean wordWrap,
            RuleAggregation ruleAggregation, RuleAggregation flashRuleAggregation, List<Color> palette) {
        super(ruleAggregation, flashRuleAggregation, palette);
        this.bounds = bounds;
        this.horizontalAnchor = horizontalAnchor;
        this.verticalAnchor = verticalAnchor;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.shrinkToFit = shrinkToFit;
        this.wordWrap = wordWrap;
    }

    @Override
    public void validate() throws ApiConstraintViolationException {
        if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
            throw new ApiConstraintViolationException("Text box needs a size.", ViolationType.ERROR_WHEN_HANDLING_FIELD);
        }
        if (fontName == null || fontSize <= 0) {
            throw new ApiConstraintViolationException("Text box needs a font and a font size.", ViolationType.ERROR_WHEN_HANDLING_FIELD);
        }
    }

    /**
     * Draws the text; an empty or null text draws nothing. Nothing is drawn outside the box.
     */
    public void draw(Graphics2D graphics, String text, EslFileService fileService) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // The clip keeps overflowing text, lines pushed outside by the anchors and over-wide
            // words off neighbouring fields.
            g.clip(bounds);
            // Labels show two or three colours, so no blended edge pixels.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(getTextColor());

            // The float deriveFont sets the point size, so the file font and the system font both
            // start at fontSize here.
            Font font = baseFont(fileService).deriveFont((float) fontSize);
            List<String> lines = layout(text, g.getFontMetrics(font));
            // Each step lowers the size by one point and lays the text out again, because wrapping
            // depends on widths. The size-1 floor guarantees the loop ends even when the text
            // never fits. For example, three lines with a 24-pixel line height need 72 pixels, so
            // in a 60-pixel box the size drops until three line heights total 60 or less and every
            // line fits the width.
            while (shrinkToFit && font.getSize2D() > 1 && !fits(lines, g.getFontMetrics(font))) {
                font = font.deriveFont(font.getSize2D() - 1);
                lines = layout(text, g.getFontMetrics(font));
            }
            g.setFont(font);
            // The metrics are read again from the font now set on the graphics, so placement uses
            // the final size.
            FontMetrics metrics = g.getFontMetrics();

            int y = bounds.y;
            // The block height is the line height times the line count. When it exceeds the box,
            // CENTER gives a negative offset, for example −10 for 60 pixels of text in a 40-pixel
            // box, and the clip trims both ends. A null anchor leaves the block at the top.
            int textHeight = metrics.getHeight() * lines.size();
            if (verticalAnchor == VerticalAnchor.CENTER) {
                y += (bounds.height - textHeight) / 2;
            } else if (verticalAnchor == VerticalAnchor.BOTTOM) {
                y += bounds.height - textHeight;
            }
            for (String line : lines) {
                int width = metrics.stringWidth(line);
                int x = bounds.x;
                // A null horizontal anchor leaves each line at the left edge. Over-wide lines get
                // a negative offset under CENTER and RIGHT.
                if (horizontalAnchor == HorizontalAnchor.CENTER) {
                    x += (bounds.width - width) / 2;
                } else if (horizontalAnchor == HorizontalAnchor.RIGHT) {
                    x += bounds.width - width;
                }
                // drawString takes the baseline, so the ascent is added to the line's top edge.
                g.drawString(line, x, y + metrics.getAscent());
                // Advancing by the full height includes leading, matching the height used for the
                // block and in fits.
                y += metrics.getHeight();
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Black is used when no foreground colour is set and the palette is missing or has fewer than
     * two colours.
     */
    private Color getTextColor() {
        if (foregroundColor != null) {
            return foregroundColor;
        }
        return getPalette() != null && getPalette().size() > 1 ? getPalette().get(1) : Color.BLACK;
    }

    /**
     * Returns true only when the stacked line heights fit the box height and no line is wider than
     * the box.
     */
    private boolean fits(List<String> lines, FontMetrics metrics) {
        if (metrics.getHeight() * lines.size() > bounds.height) {
            return false;
        }
        for (String line : lines) {
            if (metrics.stringWidth(line) > bounds.width) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the text at its line breaks and, with word wrap, at the last space that keeps a line
     * within the box width. A single word wider than the box stays on its own line.
     */
    private List<String> layout(String text, FontMetrics metrics) {
        List<String> lines = new ArrayList<>();
        // The limit of −1 keeps trailing empty strings. For example, "A\n" gives the lines "A" and
        // "", so a closing line break still takes a line's height.
        for (String paragraph : text.split("\r?\n", -1)) {
            if (!wordWrap) {
                lines.add(paragraph);
                continue;
            }
            StringBuilder line = new StringBuilder();
            // Splitting at single spaces keeps empty words for runs of spaces, so spaces inside a
            // line are preserved. A leading space of a paragraph is dropped, because an empty word
            // on an empty line adds nothing.
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // For example, with a box 50 wide and the words "ab" and "cd" each 30 wide, "ab
                // cd" measures over 50. So "ab" is emitted and "cd" starts the next line.
                if (line.length() > 0 && metrics.stringWidth(candidate) > bounds.width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            // Each paragraph's last line is added even when empty, so blank lines in the text keep
            // their height.
            lines.add(line.toString());
        }
        return lines;
    }

    private Font baseFont(EslFileService fileService) {
        // The style bits combine by OR, so bold and italic together give BOLD | ITALIC.
        int style = (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN);
        Font font = null;
        // A null file service skips the lookup and goes straight to the system font.
        FileContentWrapper fontFile = fileService == null ? null : fileService.getFile(FileType.EslFont, fontName);
        if (fontFile != null && fontFile.getData() != null) {
            try {
                // createFont yields a size-1 font. deriveFont with an int applies only the style,
                // and draw sets the size afterwards.
                font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(fontFile.getData())).deriveFont(style);
            } catch (FontFormatException | IOException e) {
                log.warn("L65260 : Unable to read font file {}, using the system font: {}", fontName, e.getMessage());
            }
        }
        if (font == null) {
            // Java maps a name the system does not know to its default logical font, so text is
            // still drawn.
            font = new Font(fontName, style, fontSize);
        }
        if (underline) {
            // Underline is an attribute rather than a style bit. It is added after the style, and
            // the later size derivations keep it.
            font = font.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
        }
        return font;
    }
}
