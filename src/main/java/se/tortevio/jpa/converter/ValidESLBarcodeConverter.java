/*
 * Stores a ValidESLBarcode as its plain barcode string, and rebuilds it on read by running that
 * string through the ValidESLBarcode constructor again.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Converter for validated barcodes
 */
@Converter
public class ValidESLBarcodeConverter implements AttributeConverter<ValidESLBarcode, String>{

    @Override
    public String convertToDatabaseColumn(ValidESLBarcode attribute) {
        return attribute.getBarcode();
    }

    @Override
    public ValidESLBarcode convertToEntityAttribute(String dbData) {
        // The AttributeConverter read method declares no checked exceptions, so a stored value
        // that the constructor rejects with InvalidBarcodeException surfaces as an
        // IllegalArgumentException while loading.
        try {
            return new ValidESLBarcode(dbData);
        } catch (InvalidBarcodeException e) {
            throw new IllegalArgumentException("Illegal barcode found in db");
        }
    }
}
