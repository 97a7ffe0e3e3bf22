/*
 * Persists a label update request as a generated id plus the raw barcode text, and converts
 * between that text and a validated barcode object in the accessors.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Data
@Table(name = "cloud_label_update_request")
@NoArgsConstructor
@AllArgsConstructor
public class CloudLabelUpdateRequest implements Serializable {
    private static final Logger log = LogManager.getLogger(CloudLabelUpdateRequest.class);

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "BARCODE")
    private String barcodeString;

    /**
     * Stores only the barcode's string form; a null barcode throws NullPointerException.
     */
    public CloudLabelUpdateRequest(ValidESLBarcode barcode) {
        this.barcodeString = barcode.getBarcode();
    }

    /**
     * Validates the stored text on every call by building a new barcode object. Text that fails
     * validation is logged and rethrown as an unchecked IllegalArgumentException, so callers need
     * not handle the checked exception.
     */
    public ValidESLBarcode getBarcode() {
        ValidESLBarcode barcode;
        try {
            barcode = new ValidESLBarcode(this.barcodeString);
        } catch (InvalidBarcodeException e) {
            log.error("L44249 : " + "Internal error, invalid barcode read from database: " + this.barcodeString + " message: " + e.getMessage());
            throw new IllegalArgumentException("Internal error, invalid barcode read from database: " + this.barcodeString + " message: " + e.getMessage());
        }
        return barcode;
    }

    /**
     * Accepts unvalidated text, so a bad value only surfaces later, when getBarcode is called.
     */
    public void setBarcode(String barcodeString) {
        this.barcodeString = barcodeString;
    }

    public void setBarcode(ValidESLBarcode barcode){
        this.barcodeString = barcode.getBarcode();
    }
}
