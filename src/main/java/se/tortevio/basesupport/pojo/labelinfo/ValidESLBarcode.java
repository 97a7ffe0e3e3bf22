/*
 * Parses and normalizes label barcodes and fails with InvalidBarcodeException, while
 * createFromSafeSource turns that failure into IllegalArgumentException for stored barcodes. The
 * constructor keeps the trimmed, upper-cased text along with its revision, type id and label id.
 * Equality, hashing and ordering all use that text.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;

/**
 * An ESL barcode that has passed validation. Its form is one letter, the hardware revision,
 * followed by the four digit device type id and the label id of at most ten digits, as in
 * "A13140000012345". The label id is what the frames address in four bytes, so it is at most
 * 0xFFFFFFFF. Type id 0 is the broadcast barcode, which addresses every label.
 */
public final class ValidESLBarcode implements Serializable, Comparable<ValidESLBarcode> {
    private static final long serialVersionUID = 1L;

    private static final Pattern FORMAT = Pattern.compile("([A-Za-z])(\\d{4})(\\d{1,10})");
    private static final long MAX_PL_ID = 0xFFFFFFFFL;
    /**
     * Must stay below FORMAT, because static fields initialize in order and this call runs the
     * constructor, which needs FORMAT already set. "A00000" parses as revision A, type 0000 and
     * label id 0.
     */
    private static final ValidESLBarcode BROADCAST = createFromSafeSource("A00000");

    private final String barcode;
    private final String revision;
    private final int plTypeId;
    private final long plId;

    public ValidESLBarcode(String barcode) throws InvalidBarcodeException {
        if (barcode == null) {
            throw new InvalidBarcodeException("Barcode is missing");
        }
        String trimmed = barcode.trim();
        // matches needs the whole trimmed text to fit, so "A1314" fails because it has no label
        // id. Group 2 always takes exactly four digits and group 3 takes the rest, so
        // "A13140000012345" gives type 1314 and label id 12345.
        Matcher matcher = FORMAT.matcher(trimmed);
        if (!matcher.matches()) {
            throw new InvalidBarcodeException("Invalid barcode: " + barcode);
        }
        long id = Long.parseLong(matcher.group(3));
        // Ten digits always fit a long but can exceed the four-byte limit: 4294967295 passes,
        // while 9999999999 is rejected.
        if (id > MAX_PL_ID) {
            throw new InvalidBarcodeException("Label id out of range in barcode: " + barcode);
        }
        this.barcode = trimmed.toUpperCase();
        this.revision = matcher.group(1).toUpperCase();
        this.plTypeId = Integer.parseInt(matcher.group(2));
        this.plId = id;
    }

    public ValidESLBarcode(ESLBarcode eslBarcode) throws InvalidBarcodeException {
        this(eslBarcode == null ? null : eslBarcode.getBarcode());
    }

    /**
     * For barcodes that were validated before they were stored, such as those read back from the
     * database. A barcode that fails validation all the same throws IllegalArgumentException.
     */
    public static ValidESLBarcode createFromSafeSource(String barcode) {
        try {
            return new ValidESLBarcode(barcode);
        } catch (InvalidBarcodeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static ValidESLBarcode createFromSafeSource(ESLBarcode barcode) {
        return createFromSafeSource(barcode == null ? null : barcode.getBarcode());
    }

    public static ValidESLBarcode getBroadcastBarcode() {
        return BROADCAST;
    }

    public boolean isBroadcastESL() {
        // Any barcode with type id 0 counts, not only the one getBroadcastBarcode returns.
        return plTypeId == 0;
    }

    public String getBarcode() {
        return barcode;
    }

    public long getPLId() {
        return plId;
    }

    public int getPLTypeId() {
        return plTypeId;
    }

    public String getRevision() {
        return revision;
    }

    /** Orders by the barcode text. */
    @Override
    public int compareTo(ValidESLBarcode o) {
        return barcode.compareTo(o.barcode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the text is compared, "a13140000012345" equals "A13140000012345" after
        // upper-casing. "A131412345" does not equal it, though both have label id 12345.
        return o instanceof ValidESLBarcode && barcode.equals(((ValidESLBarcode) o).barcode);
    }

    @Override
    public int hashCode() {
        return barcode.hashCode();
    }

    @Override
    public String toString() {
        return barcode;
    }
}
