/*
 * Writes a PricerPrcConfiguration.PrcType to a text column as its name(), so renaming a constant
 * changes what gets written for it; reading hands that text to PrcType.resolve.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;

public class PrcTypeConverter
implements AttributeConverter<PricerPrcConfiguration.PrcType, String>
{
    @Override
    public String convertToDatabaseColumn(PricerPrcConfiguration.PrcType attribute) {
        return attribute.name();
    }

    @Override
    public PricerPrcConfiguration.PrcType convertToEntityAttribute(String dbData) {
        return PricerPrcConfiguration.PrcType.resolve(dbData);
    }

}
