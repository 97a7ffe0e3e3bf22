/*
 * The text box offsets lines only for CENTER and RIGHT, so null acts like LEFT.
 */
package se.tortevio.esl.image.shapes;

/**
 * Where text lines sit across their box.
 */
public enum HorizontalAnchor {
    LEFT,
    CENTER,
    RIGHT
}
