/*
 * Holds a barcode text exactly as received, with no checks.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An ESL barcode as a client gave it, not yet validated. ValidESLBarcode checks it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLBarcode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String barcode;

    public static boolean isNullOrEmpty(ESLBarcode eslBarcode) {
        // Blank text counts as empty, so "  " is caught here before any format check.
        return eslBarcode == null || eslBarcode.getBarcode() == null || eslBarcode.getBarcode().trim().isEmpty();
    }
}
