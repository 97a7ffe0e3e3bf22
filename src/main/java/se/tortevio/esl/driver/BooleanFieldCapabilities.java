/*
 * Describes an on/off field of a segment label type by its field name alone.
 */
package se.tortevio.esl.driver;

import lombok.Value;
import se.tortevio.pricerlabel.driver.SegmentFieldName;

/**
 * A field that is either lit or dark.
 */
@Value
public class BooleanFieldCapabilities implements FieldProperties {

    private final SegmentFieldName fieldName;
}
