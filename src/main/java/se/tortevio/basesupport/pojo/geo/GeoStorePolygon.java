/*
 * Serializable shape holding ordered corners and their edge data. Nothing here keeps the edge list
 * the same length as the corner list, so callers must keep both lists in step.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A closed shape on the map, its corners in order and one edge for each side.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoStorePolygon implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private List<GeoStorePosition> positions = new ArrayList<>();
    private List<GeoEdgeData> edges = new ArrayList<>();
}
