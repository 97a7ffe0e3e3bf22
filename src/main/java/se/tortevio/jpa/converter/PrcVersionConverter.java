/*
 * Persists a PricerPrcConfiguration.PrcVersion as the text of its name(), and turns column text
 * back into a version with PrcVersion.resolve, like the other Prc converters.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;

public class PrcVersionConverter
implements AttributeConverter<PricerPrcConfiguration.PrcVersion, String>
{
    @Override
    public String convertToDatabaseColumn(PricerPrcConfiguration.PrcVersion attribute) {
        return attribute.name();
    }

    @Override
    public PricerPrcConfiguration.PrcVersion convertToEntityAttribute(String dbData) {
        return PricerPrcConfiguration.PrcVersion.resolve(dbData);
    }
}
