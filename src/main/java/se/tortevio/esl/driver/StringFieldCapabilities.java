/*
 * Describes a text field of a segment label type by its name and the longest text it can hold.
 */
package se.tortevio.esl.driver;

import lombok.Value;
import se.tortevio.pricerlabel.driver.SegmentFieldName;

/**
 * A field that shows text of at most maxLength characters.
 */
@Value
public class StringFieldCapabilities implements FieldProperties {

    private final SegmentFieldName fieldName;
    private final int maxLength;
}
