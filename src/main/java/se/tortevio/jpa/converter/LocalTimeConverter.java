/*
 * Maps a LocalTime attribute to a java.sql.Time column value and back; it is not auto-applied, so
 * attributes must name it with @Convert.
 */
package se.tortevio.jpa.converter;

import java.sql.Time;
import java.time.LocalTime;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a LocalTime in a TIME column; null stays null both ways.
 */
@Converter
public class LocalTimeConverter implements AttributeConverter<LocalTime, Time> {

    @Override
    public Time convertToDatabaseColumn(LocalTime attribute) {
        // Time.valueOf drops the nanoseconds, so 10:15:30.5 is stored and read back as 10:15:30.
        return attribute == null ? null : Time.valueOf(attribute);
    }

    @Override
    public LocalTime convertToEntityAttribute(Time dbData) {
        return dbData == null ? null : dbData.toLocalTime();
    }
}
