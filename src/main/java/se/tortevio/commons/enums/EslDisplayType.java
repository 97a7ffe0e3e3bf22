package se.tortevio.commons.enums;

/**
 * The kind of display a label has.
 */
public enum EslDisplayType {
    /** Segment display. */
    SEGMENT,
    /** Dot matrix (graphic) display. */
    DM,
    /** Poster display. */
    POSTER,
    /** Key unit without a display. */
    IRKEY
}
