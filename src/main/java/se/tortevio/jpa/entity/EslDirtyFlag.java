/*
 * Maps a table whose only column, the primary key, holds a barcode string. Application code can
 * build instances only from a validated barcode, and getBarcode revalidates the stored text on
 * every read.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Data
@Table(name = "ESL_DIRTY_FLAG")
public class EslDirtyFlag implements Serializable {
    private static final Logger log = LogManager.getLogger(EslDirtyFlag.class);

    /**
     * Goes through the private setter, so an instance built here holds text taken from an already
     * validated barcode.
     */
    public EslDirtyFlag(ValidESLBarcode barcode) {
        setBarcode(barcode);
    }

    @Id
    @Column(name = "PLBARCODE")
    private String rawBarcode;

    /**
     * Rebuilds a validated barcode from the stored text on each call; a failure is logged at warn
     * level and turned into an IllegalArgumentException.
     */
    public ValidESLBarcode getBarcode() {
        ValidESLBarcode barcode;
        try {
            barcode = new ValidESLBarcode(rawBarcode);
        } catch (InvalidBarcodeException e) {
            log.warn("L45452 : Internal error, invalid barcode read from database: {}", rawBarcode);
            throw new IllegalArgumentException("Internal error, invalid barcode read from database: " + rawBarcode);
        }
        return barcode;
    }

    private void setBarcode(ValidESLBarcode barcode) {
        rawBarcode = barcode.getBarcode();
    }

    /**
     * Protected, so code outside the package and subclasses must use the barcode constructor.
     */
    protected EslDirtyFlag() {
        // JPA
    }
}
