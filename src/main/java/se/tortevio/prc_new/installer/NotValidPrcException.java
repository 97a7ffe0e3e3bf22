package se.tortevio.prc_new.installer;

/**
 * Exception thrown when a PRC file isn't valid
 *
 */
public class NotValidPrcException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances compatible between builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public NotValidPrcException(String message) {
		super(message);
	}
	/**
	 * @param message Error message
	 * @param cause Cause of exception
	 */
	public NotValidPrcException(String message, Throwable cause) {
		super(message, cause);
	}

}
