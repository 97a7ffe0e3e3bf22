/*
 * Maps a per-label record holding the barcode text, a VALID_UNTIL timestamp and a state stored
 * through a converter. The constructor fills these from a validated barcode and a millisecond
 * time. Both barcode setters return the entity, so calls can be chained.
 */
package se.tortevio.jpa.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.converter.LedKeepAliveStateConverter;

@Entity
@Data
@Table(name = "flash_led_keep_alive")
@NoArgsConstructor
public class FlashLedKeepAliveEntity{

    private static final Logger log = LogManager.getLogger(FlashLedKeepAliveEntity.class);

    /**
     * maxTime is read by the Date constructor as milliseconds since the epoch. A value of 60000
     * therefore means one minute after the epoch, not one minute from now.
     */
    public FlashLedKeepAliveEntity(ValidESLBarcode barcode, long maxTime, LedKeepAliveState state) {
        setBarcode(barcode);
        this.validUntil = new Date(maxTime);
        this.keepAliveState = state;
    }

    @Id
    @Column(name = "ID")
    private long id;

    @Column(name = "BARCODE")
    private String rawBarcode;

    @Column(name = "VALID_UNTIL")
    @Temporal(TemporalType.TIMESTAMP)
    private Date validUntil;

    /**
     * Translated to and from the column value by LedKeepAliveStateConverter instead of JPA's
     * default enum mapping.
     */
    @Column(name = "KEEP_ALIVE_STATE")
    @Convert(converter = LedKeepAliveStateConverter.class)
    private LedKeepAliveState keepAliveState;

    /**
     * Revalidates the stored text on each call; a failure is logged at warn level and becomes an
     * IllegalArgumentException.
     */
    public ValidESLBarcode getBarcode() {
        ValidESLBarcode barcode;
        try {
            barcode = new ValidESLBarcode(this.rawBarcode);
        } catch (InvalidBarcodeException e) {
            log.warn("L67469 : " + "Internal error, invalid barcode read from database: " + this.rawBarcode + " message: " + e.getMessage());
            throw new IllegalArgumentException("Internal error, invalid barcode read from database: " + this.rawBarcode + " message: " + e.getMessage());
        }
        return barcode;
    }

    public FlashLedKeepAliveEntity setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
        return this;
    }

    public FlashLedKeepAliveEntity setBarcode(String rawBarcode) {
        this.rawBarcode = rawBarcode;
        return this;
    }
}
