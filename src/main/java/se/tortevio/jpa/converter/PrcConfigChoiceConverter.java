/*
 * Stores a PricerPrcConfiguration.ConfigChoice in a text column as its constant name(), and reads
 * it back by passing the column text to ConfigChoice.resolve.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;

public class PrcConfigChoiceConverter
implements AttributeConverter<PricerPrcConfiguration.ConfigChoice, String>
{
    @Override
    public String convertToDatabaseColumn(PricerPrcConfiguration.ConfigChoice attribute) {
        return attribute.name();
    }

    @Override
    public PricerPrcConfiguration.ConfigChoice convertToEntityAttribute(String dbData) {
        return PricerPrcConfiguration.ConfigChoice.resolve(dbData);
    }

}
