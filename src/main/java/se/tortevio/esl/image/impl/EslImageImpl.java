/*
 * Builds DM label images and draws field graphics. getDMImage sizes an RGB image from the default
 * driver's screen resolution, swapping width and height for quarter-turned views. It fills the
 * image with the palette's first colour and then hands the graphics to drawFields. drawFields is
 * static so the sticker overlay can reuse it. It walks each register's fields and chooses the
 * drawing by the presentation's shape class, passing the file service on for image and font
 * lookups.
 */
package se.tortevio.esl.image.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.esl.image.shapes.DrawShapeBarcode;
import se.tortevio.esl.image.shapes.DrawShapeImage;
import se.tortevio.esl.image.shapes.DrawShapeTextBox;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.serverapi.enums.ESLOrientation;

/**
 * Draws DM label images on the background colour of the label's palette, reading images and
 * fonts through the file service.
 */
public class EslImageImpl implements EslImage {

    private static final Logger log = LogManager.getLogger(EslImageImpl.class);

    private final EslFileService eslFileService;

    public EslImageImpl(EslFileService eslFileService) {
        this.eslFileService = eslFileService;
    }

    @Override
    public BufferedImage getDMImage(DeviceCapabilities deviceCapabilities, ESLFieldData eslFieldData) {
        // Only the default driver is read, so the image size and background never depend on the
        // label's hardware revision.
        EslDriverType driver = deviceCapabilities.getDefaultDriver();
        Dimension resolution = driver.getDmLabelScreenResolution();
        int width = resolution.width;
        int height = resolution.height;
        // The view is laid out across the label as it is mounted, so a label turned a quarter is
        // drawn with width and height swapped and turned back before it is sent.
        ESLOrientation orientation = eslFieldData.getEslOrientation();
        // A null orientation is treated like an unrotated one. For example, a 296×128 resolution
        // with a view turned 90 or 270 degrees gives a 128×296 image.
        if (orientation != null && orientation != ESLOrientation.DEGREES_0 && orientation != ESLOrientation.DEGREES_180) {
            width = resolution.height;
            height = resolution.width;
        }
        List<Color> palette = driver.getColorPalette();
        // A missing or empty palette falls back to white. Otherwise the first entry is the
        // background, matching the shapes that take the second entry as ink.
        Color background = palette != null && !palette.isEmpty() ? palette.get(0) : Color.WHITE;

        // TYPE_INT_RGB has no alpha, and its pixels start black until the fill below covers them.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
            // The fields are drawn only after the background fill, so they are painted on top of
            // it.
            drawFields(g, eslFieldData, eslFileService);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Draws every shown field that has a graphic presentation, register by register in field
     * order, so later fields are drawn over earlier ones.
     */
    public static void drawFields(Graphics2D g, ESLFieldData eslFieldData, EslFileService eslFileService) {
        for (int register : eslFieldData.getRegisters()) {
            // Each field's text is the value to draw: the string for a text box, the data to
            // encode for a barcode and the file name for an image.
            for (Map.Entry<ESLField, ESLFieldData.EslFieldPresentationInfo> field : eslFieldData.getFieldData(register).entrySet()) {
                ESLFieldPresentation presentation = field.getValue().getPresentation();
                String text = field.getValue().getText();
                // Only the three shape classes are drawn. Any other presentation, including null
                // because instanceof is false for null, only reaches the trace log.
                if (presentation instanceof DrawShapeTextBox) {
                    ((DrawShapeTextBox) presentation).draw(g, text, eslFileService);
                } else if (presentation instanceof DrawShapeBarcode) {
                    ((DrawShapeBarcode) presentation).draw(g, text);
                } else if (presentation instanceof DrawShapeImage) {
                    ((DrawShapeImage) presentation).draw(g, text, eslFileService);
                } else {
                    log.trace("L65265 : Field {} has no graphic presentation, not drawn.", field.getKey());
                }
            }
        }
    }
}
