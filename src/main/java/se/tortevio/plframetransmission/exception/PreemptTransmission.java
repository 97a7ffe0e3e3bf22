/*
 * Checked exception that carries only a message and no cause.
 */
package se.tortevio.plframetransmission.exception;

public class PreemptTransmission extends Exception {

	private static final long serialVersionUID = 1L;

	public PreemptTransmission(String msg) {
		super(msg);
	}
}
