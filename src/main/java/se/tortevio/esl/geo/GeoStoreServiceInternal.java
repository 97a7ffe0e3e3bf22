/*
 * Extends GeoStoreService with no members, and GeoStoreServiceImpl implements it.
 */
package se.tortevio.esl.geo;

public interface GeoStoreServiceInternal extends GeoStoreService{

}
