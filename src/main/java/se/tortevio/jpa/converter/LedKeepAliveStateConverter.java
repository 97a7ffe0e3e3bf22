/*
 * Persists a LedKeepAliveState as its getId() integer; reading a row hands the stored integer to
 * LedKeepAliveState.getState to get the state object back.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;

public class LedKeepAliveStateConverter
implements AttributeConverter<LedKeepAliveState, Integer>
{
    @Override
    public Integer convertToDatabaseColumn(LedKeepAliveState attribute) {
        return attribute.getId();
    }

    @Override
    public LedKeepAliveState convertToEntityAttribute(Integer idColumn) {
        return LedKeepAliveState.getState(idColumn);
    }
}
