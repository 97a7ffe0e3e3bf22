/*
 * Holds one character together with the segment indexes that draw it, as read from a font file.
 */
package se.tortevio.esl.driver;

import lombok.Value;

/**
 * How a segment font shows one character: the indexes, within a character position, of the
 * segments to light.
 */
@Value
public class CharacterInfo {

    private final char character;
    private final int[] segments;
}
