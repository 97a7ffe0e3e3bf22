/*
 * Maps a table whose primary key is a barcode string. Its constructor and one setter take a
 * validated barcode, and its getter revalidates the stored text.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Data
@Table(name = "fingerprint_remove")
@NoArgsConstructor
public class FingerprintRemove {
    private static final Logger log = LogManager.getLogger(FingerprintRemove.class);

    public FingerprintRemove(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
    }

    @Id
    @Column(name = "BARCODE")
    private String rawBarcode;

    /**
     * Each call validates the stored text anew. An invalid value is logged at debug level and
     * rethrown as IllegalArgumentException, so callers need not handle the checked exception.
     */
    public ValidESLBarcode getBarcode() {
        ValidESLBarcode barcode;
        try {
            barcode = new ValidESLBarcode(this.rawBarcode);
        } catch (InvalidBarcodeException e) {
            log.debug("L45095 : " + "Internal error, invalid barcode read from database: " + this.rawBarcode + " message: " + e.getMessage());
            throw new IllegalArgumentException("Internal error, invalid barcode read from database: " + this.rawBarcode + " message: " + e.getMessage());
        }
        return barcode;
    }

    /**
     * Skips validation, unlike the overload below; bad text is caught only when getBarcode runs.
     */
    public void setBarcode(String rawBarcode) {
        this.rawBarcode = rawBarcode;
    }

    public void setBarcode(ValidESLBarcode barcode){
        this.rawBarcode = barcode.getBarcode();
    }
}
