/*
 * Carries one store map, set once at construction, with Lombok generating its getter, equality and
 * string form.
 */
package se.tortevio.esl.geo;

import lombok.Data;

import se.tortevio.basesupport.pojo.geo.GeoStore;

/**
 * The settings of the store map widget, sent to the cloud as JSON: the store map it shows.
 */
@Data
public class WidgetSettings {

    private final GeoStore geoStore;
}
