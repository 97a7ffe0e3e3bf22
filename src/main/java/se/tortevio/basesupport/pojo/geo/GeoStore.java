/*
 * Root of the serializable map model: GeoStoreWrapper holds one GeoStore, which holds floors of
 * polygons, entry and exit points, transformations and a Routing graph.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.geo.routing.Routing;

/**
 * The store map: where the store is, its floors, entrances and exits, walkways and the defaults
 * for new shelves.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoStore implements Serializable {
    private static final long serialVersionUID = 1L;

    private GeoWorldLocation worldLocation;
    private double rotation;
    private Routing routing;
    private List<GeoFloor> floors = new ArrayList<>();
    private String mapImage;
    private List<GeoStorePosition> entrances = new ArrayList<>();
    private List<GeoStorePosition> exits = new ArrayList<>();
    private List<GeoTransformation> transformations = new ArrayList<>();
    /**
     * Both default to 0 when not set.
     */
    private float defaultShelfDepth;
    private float defaultShelfLength;
    private GeoMapType mapType;

    /**
     * Only one map type exists; mapType itself stays null until it is set.
     */
    public enum GeoMapType {
        MAP_TYPE_2D
    }
}
