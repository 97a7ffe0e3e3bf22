package se.tortevio.esl.image.impl;

import java.awt.image.BufferedImage;

import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.eslconfig.configpojo.ESLFieldData;

/**
 * Draws the graphic fields of a view's field data into the image a DM label shows.
 */
public interface EslImage {

    /**
     * @return the image in the view's orientation: screen width and height swapped for labels
     *         turned a quarter
     */
    BufferedImage getDMImage(DeviceCapabilities deviceCapabilities, ESLFieldData eslFieldData);
}
