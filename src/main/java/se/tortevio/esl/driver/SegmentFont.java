/*
 * Wraps a font's character map for lookup by character. The constructor keeps the caller's map
 * itself, so later changes the caller makes to that map show through here.
 */
package se.tortevio.esl.driver;

import java.util.Map;

/**
 * The characters a segment font can show.
 */
public class SegmentFont {

    private final Map<Character, CharacterInfo> characters;

    public SegmentFont(Map<Character, CharacterInfo> characters) {
        this.characters = characters;
    }

    /**
     * Null when the font cannot show the character.
     */
    public CharacterInfo getCharacterInfo(char c) {
        return characters.get(c);
    }
}
