/*
 * Builds a segment device file from a small inline font and an inline JSON field list, then checks
 * how field values turn into lit segment indexes. The font maps each character to segment indexes
 * within one position, and the device file gives each field either positions or its own segments.
 * getBits combines the two. @Before rebuilds the device file for every test, so the tests share no
 * state. The last test reads a driver JSON and checks how feature revisions are listed under each
 * constructor flag.
 */
package se.tortevio.esl.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import se.tortevio.esl.esltype.JsonEslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.pricerlabel.driver.DeviceField;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.pricerlabel.driver.JsonDeviceFile;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;
import se.tortevio.pricerlabel.exception.SegmentDataGenerationException;
import se.tortevio.pricerlabel.exception.SegmentDataGenerationException.GenerationErrorType;

public class SegmentDeviceFileTest {

    /**
     * The font knows only '1' and '7', so any other character, such as '9', is unknown to it.
     */
    private static final String FONT = "<font><character char=\"1\" segments=\"1 2\"/>"
            + "<character char=\"7\" segments=\"0 1 2\"/></font>";
    /**
     * mainprice has two positions of seven segments each, and the second starts at index 7; promo
     * is a boolean field that owns segment 20 alone.
     */
    private static final String DEVICE_FILE = "{\"fields\": ["
            + "{\"name\": \"mainprice\", \"font\": \"seg7\", \"positions\": [[0,1,2,3,4,5,6],[7,8,9,10,11,12,13]]},"
            + "{\"name\": \"promo\", \"type\": \"boolean\", \"segments\": [20]}]}";

    private DeviceFile deviceFile;

    @Before
    public void load() throws Exception {
        Map<String, SegmentFont> fonts = new HashMap<>();
        // Fonts are registered under the name that the field's font attribute uses, here seg7, and
        // they are passed into the deserializer already loaded.
        fonts.put("seg7", new SegmentFont(new CharacterInfoXMLReader().loadCharInfoFromXMLFile(stream(FONT))));
        List<DeviceField> fields = new EslDeviceFileDeserializer().loadDeviceFile(stream(DEVICE_FILE), fonts);
        deviceFile = new JsonDeviceFile("1234-seg", fields, fonts);
    }

    @Test
    public void textLightsTheFontSegmentsOfEachPosition() throws Exception {
        DeviceField price = deviceFile.getAllDeviceFields().get(new SegmentFieldNameImpl("mainprice"));
        // '7' lights indexes 0, 1, 2 of the first position, '1' indexes 1, 2 of the second.
        assertEquals(Arrays.asList(0, 1, 2, 8, 9), price.getBits("71", deviceFile));
        // Segment 20 is the highest, so the file has three bytes of segments.
        assertEquals(24, deviceFile.getSegments());
    }

    @Test
    public void booleanFieldLightsAllItsSegmentsOnlyForATrueValue() throws Exception {
        DeviceField promo = deviceFile.getAllDeviceFields().get(new SegmentFieldNameImpl("promo"));
        // The true value '1' lights every segment of the field, here just 20, while '0' lights
        // none.
        assertEquals(Arrays.asList(20), promo.getBits("1", deviceFile));
        assertTrue(promo.getBits("0", deviceFile).isEmpty());
    }

    @Test
    public void unknownCharacterAndTooLongValueAreRefused() {
        DeviceField price = deviceFile.getAllDeviceFields().get(new SegmentFieldNameImpl("mainprice"));
        // '9' is not in the font, and '111' needs three positions where mainprice has only two.
        assertRefused(price, "9", GenerationErrorType.InvalidCharacter);
        assertRefused(price, "111", GenerationErrorType.DataTooLong);
    }

    @Test(expected = java.io.IOException.class)
    public void fieldWithUnloadedFontIsRefused() throws Exception {
        new EslDeviceFileDeserializer().loadDeviceFile(stream(DEVICE_FILE), new HashMap<>());
    }

    @Test
    public void driverFeatureHoldsFromItsFirstRevisionInTheConfiguredOrder() throws Exception {
        // The driver JSON lists FLASHING_LED as Y, and the deserializer flag decides whether the
        // later revision Z is listed after it.
        String driver = "{\"type\": 1234, \"displayType\": \"SEGMENT\", \"features\": {\"FLASHING_LED\": \"Y\"}}";
        JsonEslDriverType aFirst = (JsonEslDriverType) new EslDriverDeserializer(false).getDriver(stream(driver));
        JsonEslDriverType zFirst = (JsonEslDriverType) new EslDriverDeserializer(true).getDriver(stream(driver));
        // With false the feature lists Y then Z, and with true only Y; hasFeature is true for
        // FLASHING_LED and false for DM, which the JSON does not name.
        assertEquals(Arrays.asList("Y", "Z"), aFirst.getFeatures().get(EslFeature.FLASHING_LED));
        assertEquals(Arrays.asList("Y"), zFirst.getFeatures().get(EslFeature.FLASHING_LED));
        assertTrue(aFirst.hasFeature(EslFeature.FLASHING_LED, null));
        assertFalse(aFirst.hasFeature(EslFeature.DM, null));
    }

    /**
     * Passes only when getBits throws SegmentDataGenerationException of the given type; any other
     * exception escapes and fails the test.
     */
    private void assertRefused(DeviceField field, String value, GenerationErrorType type) {
        try {
            field.getBits(value, deviceFile);
            fail("Value " + value + " should be refused");
        } catch (SegmentDataGenerationException e) {
            assertEquals(type, e.getType());
        }
    }

    /**
     * Gives the UTF-8 bytes of the text, so the readers get the inline strings as they would get a
     * file.
     */
    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
