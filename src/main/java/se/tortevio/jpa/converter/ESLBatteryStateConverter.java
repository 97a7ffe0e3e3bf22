/*
 * Maps an ESLBatteryState to the integer from its getId(), and maps a stored integer back to a
 * state through getState.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;

public class ESLBatteryStateConverter
implements AttributeConverter<ESLBatteryState, Integer>
{
    @Override
    public Integer convertToDatabaseColumn(ESLBatteryState attribute) {
        return attribute.getId();
    }

    @Override
    public ESLBatteryState convertToEntityAttribute(Integer idColumn) {
        // A NULL column yields UNKNOWN directly, so getState is only called with a non-null id.
        if (idColumn == null) {
            return ESLBatteryState.UNKNOWN;
        }
        return ESLBatteryState.getState(idColumn);
    }
}
