/*
 * Serializable latitude and longitude pair, both 0 after the no-arguments constructor; no range
 * check is made here.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where the store lies on earth, in degrees.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoWorldLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
}
