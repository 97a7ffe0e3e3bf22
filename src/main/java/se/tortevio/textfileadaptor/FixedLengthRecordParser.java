/*
 * Extracts a field from a fixed-length record by character positions, then optionally trims
 * leading zeros and strips dots and commas.
 */
package se.tortevio.textfileadaptor;

import org.springframework.stereotype.Component;

@Component("FixedLengthRecordParser")
class FixedLengthRecordParser extends RecordParser {

        @Override
        protected Object getItemPropertyValue(String fieldExpression, boolean isNumeric, boolean ignoreDotComma, String record)
                        throws IllegalRecordFormatException {
		try {
			// The expression is one-based and inclusive: "3-7" gives substring(2, 7), the five
			// characters at positions 3 to 7.
			int startIndex = getStartIndex(fieldExpression) - 1;
			int endIndex = getEndIndex(fieldExpression);
                        String fieldName = record.substring(startIndex, endIndex);
                        if (isNumeric) {
                                fieldName = removeLeadingZeros(fieldName);
                        }
                        if (ignoreDotComma) {
                                fieldName = removeDotComma(fieldName);
                        }
			return fieldName;
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			throw new IllegalRecordFormatException(
					"Illegal FixedFormat Record", e);
		}
	}

        private String removeLeadingZeros(String fieldName) {
                if (fieldName == null) {
                        return null;
                }
                
                char[] fieldNameCharArray = fieldName.toCharArray();
                int j;
                // An all-zero field such as "000" ends with j = 3 and becomes the empty string,
                // while "0042" becomes "42".
                for (j = 0; j < fieldName.length(); j++) {
                        if (fieldNameCharArray[j] != '0') {
                                break;
                        }
                }
                return j == 0 ? fieldName : fieldName.substring(j);
	}
        
        private String removeDotComma(String fieldName) {
                // "1.234,50" becomes "123450"; the dot is escaped because replaceAll takes a
                // regex.
                fieldName = fieldName.replaceAll("\\.", "");
                fieldName = fieldName.replaceAll(",", "");
                return fieldName;
        }

	private int getStartIndex(String fieldExpression) {
		return Integer.parseInt(fieldExpression.split("-")[0]);
	}

	private int getEndIndex(String fieldExpression) {
		return Integer.parseInt(fieldExpression.split("-")[1]);
	}

}
