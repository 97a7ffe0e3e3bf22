/*
 * Describes one label type by its numeric type id and preloading switch. The preloading check and
 * the colour lookup both rely on the driver, and ESLProduct fills the product reference when the
 * type is added or the product's type list is set.
 */
package se.tortevio.eslconfig.configpojo;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * A label type connected to a product. The driver is attached when the configuration is loaded
 * and is not stored with it.
 */
@Getter
@Setter
public class ESLType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The register of a segment label's flash mask. */
    public static final byte FLASH_MASK_REGISTER = 6;
    /** The register of the LED command. */
    public static final byte LED_CMD_REGISTER = 7;

    private ConfigId id;
    private int eslTypeId;
    private Boolean supportsPreloading;
    /**
     * Transient and ignored by JSON, so it is null after either kind of deserialization until it
     * is set again.
     */
    @JsonIgnore
    private transient EslDriverType driver;
    /**
     * Left out of JSON so that writing a product, which writes its types, does not loop back to
     * the product.
     */
    @JsonIgnore
    private ESLProduct product;

    public ESLType() {
    }

    public ESLType(int eslTypeId, Boolean supportsPreloading, EslDriverType driver) {
        this.eslTypeId = eslTypeId;
        this.supportsPreloading = supportsPreloading;
        this.driver = driver;
    }

    /**
     * Preloading must be switched on for the type and the label must have the feature.
     */
    public boolean supportsPreloading(ValidESLBarcode barcode) {
        // A null supportsPreloading counts as off, and the driver null check comes before
        // hasFeature is called.
        return Boolean.TRUE.equals(supportsPreloading) && driver != null && driver.hasFeature(EslFeature.PRELOAD, barcode);
    }

    /**
     * The index in the driver's palette of the colour nearest to the RGB value.
     */
    public int getESLColorRef(int rgb) {
        List<Color> palette = driver.getColorPalette();
        Color color = new Color(rgb);
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < palette.size(); i++) {
            Color c = palette.get(i);
            long dr = c.getRed() - color.getRed();
            long dg = c.getGreen() - color.getGreen();
            long db = c.getBlue() - color.getBlue();
            // Squared RGB distance: for rgb 0xFF0000 against a palette of black, white and red,
            // the distances are 65025, 130050 and 0, so index 2 is returned.
            long distance = dr * dr + dg * dg + db * db;
            // Strict less-than keeps the earliest index on a tie; an empty palette gives 0.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return "ESLType(" + id + ", " + eslTypeId + ")";
    }
}
