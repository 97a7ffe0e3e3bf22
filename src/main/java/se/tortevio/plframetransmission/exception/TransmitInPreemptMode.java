/*
 * Checked exception that carries only a message and no cause.
 */
package se.tortevio.plframetransmission.exception;

public class TransmitInPreemptMode extends Exception {

	private static final long serialVersionUID = 1L;

	public TransmitInPreemptMode(String msg) {
		super(msg);
	}
}
