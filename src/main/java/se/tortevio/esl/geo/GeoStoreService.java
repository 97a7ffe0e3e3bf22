/*
 * Loads, saves and edits the stored geographic store map, each call returning the store wrapped in
 * a GeoStoreWrapper.
 */
package se.tortevio.esl.geo;

import se.tortevio.basesupport.pojo.geo.GeoEdgeData;
import se.tortevio.basesupport.pojo.geo.GeoStoreWrapper;

public interface GeoStoreService {

    GeoStoreWrapper loadGeoStore(boolean fromPublicView);

    GeoStoreWrapper updateEdge(GeoEdgeData wrapper);

    GeoStoreWrapper saveGeoStore(GeoStoreWrapper geoStoreWrapper);

}
