/*
 * Stores a DmImageType as the integer from its getId(), and turns a stored integer back into the
 * type through DmImageType.resolve.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;

public class DmImageTypeConverter
implements AttributeConverter<DmImageType, Integer>
{
    @Override
    public Integer convertToDatabaseColumn(DmImageType attribute) {
        return attribute.getId();
    }

    @Override
    public DmImageType convertToEntityAttribute(Integer idColumn) {
        return DmImageType.resolve(idColumn);
    }
}
