/*
 * Serializable transform bean; after the no-arguments constructor scale is 1 and the rest are 0,
 * which makes the default the identity.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How map coordinates are scaled, turned and moved; the identity by default.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoTransformation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The all-arguments constructor overrides this default with whatever scale is passed,
     * including 0.
     */
    private double scale = 1;
    private double rotation;
    private double translateX;
    private double translateY;
}
