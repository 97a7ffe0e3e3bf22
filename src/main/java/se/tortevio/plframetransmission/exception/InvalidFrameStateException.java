/*
 * Checked exception for a frame state that is not valid, carrying a message and, optionally, the
 * underlying cause.
 */
package se.tortevio.plframetransmission.exception;

public class InvalidFrameStateException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidFrameStateException(String msg) {
		super(msg);
	}

	public InvalidFrameStateException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
