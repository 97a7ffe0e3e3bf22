/*
 * Serializable bean for one floor within GeoStore's list. The obstacle and area lists start empty,
 * but the all-arguments constructor and setters store whatever list they get, null included.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One floor of the store: its outline, the obstacles on it, its areas and its two layers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoFloor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An int, so it is 0 when not set.
     */
    private int floor;
    private String name;
    private GeoStorePolygon outline;
    private List<GeoStorePolygon> floorObstacles = new ArrayList<>();
    private List<GeoStorePolygon> floorAreas = new ArrayList<>();
    private GeoFloorLayer backgroundLayer;
    private GeoFloorLayer viewLayer;
}
