/*
 * JPA entity for one stored label image row, keyed by the barcode string together with the
 * register number. The image type column is converted to and from DmImageType by
 * DmImageTypeConverter, and the image bytes are mapped as a large object. The barcode is kept as
 * raw text; getBarcode parses it on every call, while the two setBarcode overloads take either raw
 * text or an already parsed barcode and return the entity for chaining.
 */
package se.tortevio.jpa.entity;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.converter.DmImageTypeConverter;

@Entity
@Table (name = "pricerlabel_image")
@IdClass (PricerlabelImageEntityPK.class)
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class PricerlabelImageEntity {

    private static final Logger log = LogManager.getLogger(PricerlabelImageEntity.class);

    // Together with register this forms the composite key, matched by the fields of the same name
    // in PricerlabelImageEntityPK.
    @Id
    @Column (name = "barcode")
    private String rawBarcode;              // Stored as rawbarcode format in database

    @Id
    @Column (name = "register")
    private int register;

    @Column (name = "image_type")
    @Convert (converter = DmImageTypeConverter.class)
    private DmImageType imageType;

    @Lob
    @Column (name = "image")
    private byte[] image;

    public PricerlabelImageEntity(String rawBarcode, int register, DmImageType imageType, byte[] image) {
        this.register = register;
        this.imageType = imageType;
        this.setBarcode(rawBarcode);
        this.image = image;
    }

    public PricerlabelImageEntity() { }

    // Builds a new ValidESLBarcode from the stored text on each call. A parse failure is logged
    // and rethrown as an unchecked IllegalArgumentException, so callers never handle the checked
    // InvalidBarcodeException.
    public ValidESLBarcode getBarcode() {
        try {
            return new ValidESLBarcode(rawBarcode);
        } catch (InvalidBarcodeException e) {
            log.warn("L67964 : Internal error, invalid barcode read from database: " + rawBarcode + " message: " + e.getMessage());
            throw  new IllegalArgumentException("Internal error, invalid barcode read from database: " + rawBarcode + " message: " + e.getMessage());
        }
    }

    // Stores the text without checking it, so an invalid value only shows up later when getBarcode
    // parses it.
    public PricerlabelImageEntity setBarcode(String rawBarcode) {
        this.rawBarcode = rawBarcode;

        return this;
    }

    public PricerlabelImageEntity setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();

        return this;
    }

    // Returns the stored array itself, so a caller that modifies it changes this entity's image.
    public byte[] getImage() {
        return image;
    }
}
