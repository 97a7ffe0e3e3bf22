/*
 * Checks how ValidESLBarcode parses and validates barcodes. A barcode is a revision letter, a
 * four-digit type, then a label id that must fit in four unsigned bytes. It also covers the
 * broadcast barcode and the unchecked failure of the safe-source factory.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;

public class ValidESLBarcodeTest {

    @Test
    public void barcodeGivesRevisionTypeAndLabelId() throws Exception {
        // Surrounding spaces are trimmed and the letter is upper-cased; "B", then type 1314, then
        // 0000012345 gives label id 12345.
        ValidESLBarcode barcode = new ValidESLBarcode(" b13140000012345 ");
        assertEquals("B13140000012345", barcode.getBarcode());
        assertEquals("B", barcode.getRevision());
        assertEquals(1314, barcode.getPLTypeId());
        assertEquals(12345L, barcode.getPLId());
        assertFalse(barcode.isBroadcastESL());
        // A barcode built from an ESLBarcode equals one parsed from the same text.
        assertEquals(barcode, new ValidESLBarcode(new ESLBarcode("B13140000012345")));
    }

    @Test
    public void malformedOrOutOfRangeBarcodesAreRejected() {
        // Rejected inputs: null, empty, no revision letter, too short, non-digits, and id
        // 4294967296, which is one past the four-byte maximum.
        for (String raw : new String[] {null, "", "13140000012345", "B131", "B1314ABC", "B13144294967296"}) {
            try {
                new ValidESLBarcode(raw);
                fail("accepted " + raw);
            } catch (InvalidBarcodeException e) {
                // expected
            }
        }
    }

    @Test
    public void largestLabelIdFitsFourBytes() throws Exception {
        // 4294967295 is 0xFFFFFFFF, the largest label id accepted, so it is returned as a long.
        assertEquals(0xFFFFFFFFL, new ValidESLBarcode("A13144294967295").getPLId());
    }

    @Test
    public void broadcastBarcodeHasTypeZero() {
        assertTrue(ValidESLBarcode.getBroadcastBarcode().isBroadcastESL());
        assertEquals(0, ValidESLBarcode.getBroadcastBarcode().getPLTypeId());
    }

    @Test(expected = IllegalArgumentException.class)
    public void safeSourceStillRejectsAnInvalidBarcode() {
        // Even the safe-source factory validates its input, but it reports failure as an unchecked
        // IllegalArgumentException instead of InvalidBarcodeException.
        ValidESLBarcode.createFromSafeSource("not a barcode");
    }
}
