/*
 * Serializable single-field holder around a GeoStore, which may be null; Lombok's equals, hashCode
 * and toString descend through the whole map.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The store map as the services hand it over.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoStoreWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private GeoStore geoStore;
}
