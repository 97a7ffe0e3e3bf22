/*
 * Checked exception that carries a PfiErrorCode with its message, so callers can map a failure to
 * an error code.
 */
package se.tortevio.esl.backoffice.pfi.exception;

import se.tortevio.esl.backoffice.pfi.PfiErrorCode;

public class PfiException extends Exception {

	private PfiErrorCode pfiErrorCode;

	public PfiException(PfiErrorCode pfiErrorCode, String message) {
		super(message);
		this.pfiErrorCode = pfiErrorCode;

	}

	public PfiErrorCode getPfiErrorCode() {
		return pfiErrorCode;
	}

}
