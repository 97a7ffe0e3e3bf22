package se.tortevio.pricerlabel.driver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import se.tortevio.esl.driver.CharacterInfo;
import se.tortevio.esl.driver.SegmentFont;
import se.tortevio.pricerlabel.exception.SegmentDataGenerationException;
import se.tortevio.pricerlabel.exception.SegmentDataGenerationException.GenerationErrorType;

/**
 * A text field of a segment label: one character position after another, each a list of segment
 * numbers that the font's characters light by index.
 */
@Getter
public class DeviceField {

    private final SegmentFieldName name;
    private final String font;
    private final List<int[]> positions;

    public DeviceField(SegmentFieldName name, String font, List<int[]> positions) {
        this.name = name;
        this.font = font;
        this.positions = positions;
    }

    public int getNoOfChars() {
        return positions.size();
    }

    /**
     * The segments that show the value, one character a position from the left.
     */
    public List<Integer> getBits(String value, DeviceFile deviceFile) throws SegmentDataGenerationException {
        if (value.length() > positions.size()) {
            throw new SegmentDataGenerationException(GenerationErrorType.DataTooLong,
                    "Value '" + value + "' is longer than the " + positions.size() + " characters of field " + name.getName());
        }
        SegmentFont segmentFont = deviceFile.getFont(font);
        List<Integer> bits = new ArrayList<>();
        for (int i = 0; i < value.length(); i++) {
            CharacterInfo info = segmentFont == null ? null : segmentFont.getCharacterInfo(value.charAt(i));
            if (info == null) {
                throw new SegmentDataGenerationException(GenerationErrorType.InvalidCharacter,
                        "Character '" + value.charAt(i) + "' cannot be shown in field " + name.getName());
            }
            int[] position = positions.get(i);
            for (int segment : info.getSegments()) {
                if (segment < position.length) {
                    bits.add(position[segment]);
                }
            }
        }
        return bits;
    }

    /**
     * Every segment of the field.
     */
    public int[] activateAll() {
        return positions.stream().flatMapToInt(Arrays::stream).toArray();
    }
}
