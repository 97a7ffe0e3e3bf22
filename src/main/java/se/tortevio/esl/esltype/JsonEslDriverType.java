/*
 * Holds one driver's settings as Jackson binds them from json, with accessors generated by Lombok.
 * A revision's driver is completed from its file's default driver in two steps.
 * inheritAttributesFromDefaultDriver overwrites the identity fields, and
 * updateBlanksWithDefaultValues fills only the settings that are still null. Settings use boxed
 * types so that null can mean left out, and the boolean getters read null as false.
 */
package se.tortevio.esl.esltype;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.serverapi.enums.ESLOrientation;

/**
 * A driver read from the json entries of a driver file. In a hardware revision's entry a value
 * that is left out is taken from the default driver of the same file.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonEslDriverType implements EslDriverType {

    private static final int FRAME_DATA_LENGTH = 23;

    private Integer type;
    private String name;
    private String article;
    private EslDisplayType displayType;
    private String deviceFileName;
    /**
     * Starts as an empty list, so a driver whose json leaves out the key still has a non-null
     * list.
     */
    private List<Integer> compatibleTypes = new ArrayList<>();
    private ProtocolSpecification protocol;
    private ESLOrientation orientation;
    private Dimension dmLabelScreenResolution;
    private Dimension segmentLabelOverlaySize;
    /**
     * Fixes the json key as yScreenDPI. Without it, Jackson would derive a name with different
     * casing from the Lombok getter getYScreenDPI.
     */
    @JsonProperty("yScreenDPI")
    private Integer yScreenDPI;
    /** Colours as "#RRGGBB". */
    private List<String> colors;
    private Integer noOfPages;
    private Integer secondaryPricePage;
    private Integer processingTime;
    private Integer screenRefreshTime;
    private Integer rechargeTime;
    private Boolean freezer;
    private Boolean screenSizeChecksumTestable;
    /**
     * This is a primitive, so a value left out of the json is false, and it is never filled from
     * the default driver.
     */
    private boolean hideInClient;
    private Map<EslFeature, List<String>> features;
    @JsonIgnore
    private byte hwRevision;

    @Override
    @JsonIgnore
    public List<Color> getColorPalette() {
        // Each call builds a fresh list. Color.decode reads "#FF0000" as red and throws
        // NumberFormatException on a malformed entry.
        if (colors == null) {
            return new ArrayList<>();
        }
        return colors.stream().map(Color::decode).collect(Collectors.toList());
    }

    /**
     * Empty, not null, for a driver that lists no features.
     */
    @Override
    public Map<EslFeature, List<String>> getFeatures() {
        // When the map is non-null, the field itself is returned, so callers can change it. The
        // empty fallback is new on every call, so anything written to it is lost.
        return features == null ? new HashMap<>() : features;
    }

    @Override
    public boolean isFreezer() {
        return Boolean.TRUE.equals(freezer);
    }

    @Override
    public boolean isScreenSizeChecksumTestable() {
        return Boolean.TRUE.equals(screenSizeChecksumTestable);
    }

    /**
     * Without a barcode the type is asked; with one, the barcode's hardware revision must be
     * listed for the feature.
     */
    /**
     * A frame to a label is 34 bytes: the 11-byte frame around 23 data bytes (see
     * FrameCodecStaticFrameGen); labels with SHORT_FRAMES only shorten the last one.
     */
    @Override
    public int getSupportedFrameLength(ValidESLBarcode barcode) {
        // The barcode is ignored, so every label of this type gets the same length.
        return FRAME_DATA_LENGTH;
    }

    @Override
    public boolean hasFeature(EslFeature feature, ValidESLBarcode barcode) {
        if (features == null || !features.containsKey(feature)) {
            return false;
        }
        if (barcode == null) {
            return true;
        }
        // Example: with FLASHING_LED mapped to B through Z, a barcode of revision C has the
        // feature and one of revision A does not.
        List<String> revisions = features.get(feature);
        return revisions != null && revisions.contains(barcode.getRevision());
    }

    /**
     * A revision is the same label type as its default driver, so it takes the type's identity.
     */
    @Override
    public void inheritAttributesFromDefaultDriver(EslDriverType defaultDriver) {
        // Unlike the blank filling below, these values are overwritten even when the entry set
        // them. compatibleTypes takes the list that the default returns, not a copy of it.
        type = defaultDriver.getType();
        name = defaultDriver.getName();
        article = defaultDriver.getArticle();
        displayType = defaultDriver.getDisplayType();
        deviceFileName = defaultDriver.getDeviceFileName();
        compatibleTypes = defaultDriver.getCompatibleTypes();
    }

    @Override
    public void updateBlanksWithDefaultValues(EslDriverType defaultDriver) {
        if (protocol == null) {
            protocol = defaultDriver.getProtocol();
        }
        if (orientation == null) {
            orientation = defaultDriver.getOrientation();
        }
        if (dmLabelScreenResolution == null) {
            dmLabelScreenResolution = defaultDriver.getDmLabelScreenResolution();
        }
        if (segmentLabelOverlaySize == null) {
            segmentLabelOverlaySize = defaultDriver.getSegmentLabelOverlaySize();
        }
        if (yScreenDPI == null) {
            yScreenDPI = defaultDriver.getYScreenDPI();
        }
        // Colours are only taken from a default that is itself a JsonEslDriverType. Any other
        // default leaves them null, which getColorPalette turns into an empty palette.
        if (colors == null && defaultDriver instanceof JsonEslDriverType) {
            colors = ((JsonEslDriverType) defaultDriver).getColors();
        }
        if (noOfPages == null) {
            noOfPages = defaultDriver.getNoOfPages();
        }
        if (secondaryPricePage == null) {
            secondaryPricePage = defaultDriver.getSecondaryPricePage();
        }
        if (processingTime == null) {
            processingTime = defaultDriver.getProcessingTime();
        }
        if (screenRefreshTime == null) {
            screenRefreshTime = defaultDriver.getScreenRefreshTime();
        }
        if (rechargeTime == null) {
            rechargeTime = defaultDriver.getRechargeTime();
        }
        if (freezer == null) {
            // Once this is filled, freezer holds the default's answer, so isFreezer no longer
            // falls back to false.
            freezer = defaultDriver.isFreezer();
        }
        if (screenSizeChecksumTestable == null) {
            screenSizeChecksumTestable = defaultDriver.isScreenSizeChecksumTestable();
        }
        if (features == null) {
            // The features are copied into a new map, so changing this driver's features leaves
            // the default's map alone. A default without features gives an empty map, never null.
            features = new HashMap<>(defaultDriver.getFeatures());
        }
    }
}
