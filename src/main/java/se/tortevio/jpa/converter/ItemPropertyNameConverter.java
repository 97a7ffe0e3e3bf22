/*
 * Lets JPA store an ItemPropertyName attribute in a single string column and rebuild it on load.
 * The annotation leaves autoApply false, so only attributes that name this converter with @Convert
 * use it.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;

/**
 * Stores an item property name as its text; null stays null both ways.
 */
@Converter
public class ItemPropertyNameConverter implements AttributeConverter<ItemPropertyName, String> {

    @Override
    public String convertToDatabaseColumn(ItemPropertyName attribute) {
        return attribute == null ? null : attribute.getName();
    }

    @Override
    public ItemPropertyName convertToEntityAttribute(String dbData) {
        // A round trip keeps only the name; anything else an ItemPropertyName holds comes from its
        // String constructor.
        return dbData == null ? null : new ItemPropertyName(dbData);
    }
}
