/*
 * The text box offsets the block only for CENTER and BOTTOM, so null acts like TOP.
 */
package se.tortevio.esl.image.shapes;

/**
 * Where a block of text lines sits in the height of its box.
 */
public enum VerticalAnchor {
    TOP,
    CENTER,
    BOTTOM
}
