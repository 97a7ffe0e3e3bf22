package se.tortevio.pricerlabel.driver;

/**
 * The name of a field in a segment label's device file.
 */
public interface SegmentFieldName {

    String getName();
}
