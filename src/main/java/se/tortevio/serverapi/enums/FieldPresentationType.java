/*
 * Kinds of field presentation: graphic, segment or LED.
 */
package se.tortevio.serverapi.enums;

public enum FieldPresentationType {
    Gfx,
    Segment,
    LED
}
