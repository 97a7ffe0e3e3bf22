/*
 * The common view of a segment field's capabilities: every kind exposes its field name.
 */
package se.tortevio.esl.driver;

import se.tortevio.pricerlabel.driver.SegmentFieldName;

/**
 * What a segment label type's field can hold.
 */
public interface FieldProperties {

    SegmentFieldName getFieldName();
}
