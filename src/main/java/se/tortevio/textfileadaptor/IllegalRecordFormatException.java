/*
 * Checked parse exception signalling a malformed record, always reported at error offset 0.
 */
package se.tortevio.textfileadaptor;

import java.text.ParseException;

public class IllegalRecordFormatException extends ParseException {

	private static final long serialVersionUID = 1L;

	IllegalRecordFormatException(String message, Exception ex) {
		super(message, 0);
	}
	
}
