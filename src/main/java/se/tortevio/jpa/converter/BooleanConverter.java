package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

public class BooleanConverter implements AttributeConverter<Boolean, String> {

    @Override
    public String convertToDatabaseColumn(Boolean entityAttribute) {
        // Null stays NULL in the column, which label listings show as unknown rather than false.
        return entityAttribute == null ? null : entityAttribute ? "true" : "false";
    }

    @Override
    public Boolean convertToEntityAttribute(String databaseColumn) {
        // Null and any text other than "true", in any letter case, read back as false.
        return databaseColumn != null && databaseColumn.equalsIgnoreCase("true");
    }
}
