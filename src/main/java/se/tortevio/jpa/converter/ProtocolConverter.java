/*
 * Maps a ProtocolSpecification to a text column using its constant name(), and maps column text
 * back through ProtocolSpecification.resolve; the class carries the JPA @Converter annotation.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import se.tortevio.esl.protocol.ProtocolSpecification;

@Converter
public class ProtocolConverter implements AttributeConverter<ProtocolSpecification, String> {

	@Override
	public String convertToDatabaseColumn(ProtocolSpecification attribute) {
		return attribute.name();
	}

	@Override
	public ProtocolSpecification convertToEntityAttribute(String dbData) {
		return ProtocolSpecification.resolve(dbData);
	}
}
