/*
 * Maps a BackOfficeCommandSource to a text column: writing stores the constant's name(), and
 * reading passes the stored text to BackOfficeCommandSource.resolve to get the value back.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.esl.backoffice.BackOfficeCommandSource;

public class BackOfficeCommandSourceConverter
implements AttributeConverter<BackOfficeCommandSource, String>
{
    @Override
    public String convertToDatabaseColumn(BackOfficeCommandSource attribute) {
        return attribute.name();
    }

    @Override
    public BackOfficeCommandSource convertToEntityAttribute(String dbData) {
        return BackOfficeCommandSource.resolve(dbData);
    }
}
