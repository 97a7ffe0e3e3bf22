/*
 * Reads one field of a delimited text record by its 1-based position and optionally strips its
 * leading zeros and every dot and comma. The field separator comes from the current configuration
 * on each call.
 */
package se.tortevio.textfileadaptor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("VariableLengthRecordParser")
class VariableLengthRecordParser extends RecordParser {

	@Override
	protected Object getItemPropertyValue(
			String fieldIndex,
			boolean trimLeadingZeros,
			boolean removeDotComma,
			String record) throws IllegalRecordFormatException {

		try {

			int intFieldIdx = Integer.parseInt(fieldIndex);
			// fieldIndex is 1-based, so "1" is the first field; a non-numeric index, or one
			// outside the field count, raises the format exception below.
			String fieldValue = getFieldList(record).get(intFieldIdx-1);
			if (fieldValue == null) fieldValue = "";

			if(trimLeadingZeros){
				fieldValue = removeLeadingZeros(fieldValue);
			}
			if(removeDotComma){
				fieldValue = removeDotComma(fieldValue);
			}

			return fieldValue;

		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			throw new IllegalRecordFormatException("Illegal Record Format", e);
		}
	}

	private String removeLeadingZeros(String fieldValue){
		if(fieldValue == null) return null;
		
		char[] characters = fieldValue.toCharArray();
		int i = 0;
		while (i < fieldValue.length() && characters[i] == '0'){
			i++;
		}
		return (i == 0) ? fieldValue : fieldValue.substring(i);		
	}

	private String removeDotComma(String fieldValue){
		return fieldValue.replaceAll("[.]", "").replaceAll("[,]", "");
	}

	private List<String> getFieldList(String record){
		String fieldSeparator = Configuration.getCurrentConfigData().getFieldSeparator();
		// String.split drops trailing empty strings, so a space is added first. With ";" the
		// record "A;007;" becomes "A;007; " and gives A, 007 and an empty last field.
		if(record.endsWith(fieldSeparator)){
			record += " ";
		}
		List<String> fieldList = new ArrayList<>();
		// The separator sits inside a regex character class, so each of its characters splits
		// fields on its own.
		for (String string : record.split("["+fieldSeparator+"]")) {
			fieldList.add(string.trim());
		}
		return fieldList;
	}
}
