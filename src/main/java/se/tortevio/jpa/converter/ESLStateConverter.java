/*
 * Stores an ESLState as the integer returned by getId(), and rebuilds the state from a stored
 * integer with ESLState.getState.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.globalenum.ESLState;

public class ESLStateConverter
implements AttributeConverter<ESLState, Integer>
{
    @Override
    public Integer convertToDatabaseColumn(ESLState attribute) {
        return attribute.getId();
    }

    @Override
    public ESLState convertToEntityAttribute(Integer idColumn) {
        return ESLState.getState(idColumn);
    }
}
