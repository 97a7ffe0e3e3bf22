/*
 * Gives the facts the server needs about one label driver, from display and protocol to screen
 * geometry and timing. A revision driver also carries its revision byte and can be completed from
 * the default driver. Feature checks and frame length take the label's barcode, so their answers
 * can vary per label.
 */
package se.tortevio.esl.type;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.serverapi.enums.ESLOrientation;

/**
 * The driver of one label type, or of one hardware revision of it.
 */
public interface EslDriverType {

    Integer getType();

    String getName();

    String getArticle();

    EslDisplayType getDisplayType();

    String getDeviceFileName();

    List<Integer> getCompatibleTypes();

    ProtocolSpecification getProtocol();

    ESLOrientation getOrientation();

    /**
     * Gives the screen's width and height unrotated. The image code swaps them for views turned a
     * quarter.
     */
    Dimension getDmLabelScreenResolution();

    Dimension getSegmentLabelOverlaySize();

    Integer getYScreenDPI();

    /**
     * Image drawing takes the first colour as background and the second as ink.
     */
    List<Color> getColorPalette();

    Integer getNoOfPages();

    Integer getSecondaryPricePage();

    Integer getProcessingTime();

    Integer getScreenRefreshTime();

    Integer getRechargeTime();

    boolean isFreezer();

    boolean isScreenSizeChecksumTestable();

    /**
     * Each feature maps to the hardware revision letters that have it.
     */
    Map<EslFeature, List<String>> getFeatures();

    boolean hasFeature(EslFeature feature, ValidESLBarcode barcode);

    /**
     * The number of image data bytes one frame to the label carries.
     */
    int getSupportedFrameLength(ValidESLBarcode barcode);

    byte getHwRevision();

    void setHwRevision(byte hwRevision);

    void inheritAttributesFromDefaultDriver(EslDriverType defaultDriver);

    void updateBlanksWithDefaultValues(EslDriverType defaultDriver);
}
