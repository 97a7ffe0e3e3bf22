/*
 * Maps one row of the plroaminfo table, keyed by the stored barcode text, with roam level, roam
 * sweep and the time the label entered roaming. The raw barcode column is hidden behind private
 * accessors, so callers read it only through getPlBarcode, which parses the text into a
 * ValidESLBarcode.
 */
package se.tortevio.jpa.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Table(name = "plroaminfo")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PLRoamInfoEntity {
    private static final Logger log = LogManager.getLogger(PLRoamInfoEntity.class);

    /**
     * The key is kept as plain text so that any stored value can be loaded; it is checked only
     * when getPlBarcode parses it.
     */
    @Id
    @Column(name = "PLBARCODE")
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    private String rawPlBarcode;

    @Column(name = "ROAMLEVEL")
    @Getter
    @Setter
    private int roamLevel;

    @Column(name = "ROAMSWEEP")
    @Getter
    @Setter
    private int roamSweep;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIMEENTEREDINROAMING")
    @Getter
    @Setter
    private Date timeEnterdRoaming;

    /**
     * A new ValidESLBarcode is parsed from the raw text on every call. A stored value that fails
     * validation is logged and rethrown as an unchecked IllegalArgumentException, so callers need
     * no checked-exception handling.
     */
    public ValidESLBarcode getPlBarcode() {
        try {
            return new ValidESLBarcode(rawPlBarcode);
        } catch (InvalidBarcodeException e) {
            log.warn("W90186 : Internal error, invalid barcode read from database: "+rawPlBarcode+" message: "+e.getMessage());
            throw new IllegalArgumentException("Internal error, invalid barcode read from database: "+rawPlBarcode+" message: "+e.getMessage());
        }
    }
}
