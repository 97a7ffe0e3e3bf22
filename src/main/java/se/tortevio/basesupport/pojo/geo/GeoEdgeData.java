/*
 * Serializable bean for one polygon side; shelfLength is a Double, so it can be null when there is
 * no shelf, while linkable defaults to false.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One side of an obstacle on the map: its shelf length, when it holds a shelf, and whether labels
 * can be linked to it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoEdgeData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private Double shelfLength;
    private boolean linkable;
}
