/*
 * Serializable walkway graph: nodes holds the points, and each entry of edges is a list of indexes
 * into nodes.
 */
package se.tortevio.basesupport.pojo.geo.routing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.geo.GeoStorePosition;

/**
 * The walkways of the store map: their points and the pairs of point indexes that are joined.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Routing implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<GeoStorePosition> nodes = new ArrayList<>();
    /**
     * Each inner list indexes nodes, so removing or reordering nodes changes the meaning of every
     * edge that refers to them.
     */
    private List<List<Integer>> edges = new ArrayList<>();
}
