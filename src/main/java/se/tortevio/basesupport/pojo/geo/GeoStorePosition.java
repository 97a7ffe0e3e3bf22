/*
 * Serializable point with three double coordinates, all 0 after the no-arguments constructor;
 * Lombok's equals and hashCode compare them exactly.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A point of the store map, in metres.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoStorePosition implements Serializable {
    private static final long serialVersionUID = 1L;

    private double x;
    private double y;
    private double z;
}
