/*
 * Checked exception that IRTransmissionCmd.generateFrame throws when no response arrives within
 * two minutes.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

public class InfrastructureFailure extends Exception {
	private static final long serialVersionUID = 1L;

	public InfrastructureFailure(String message) {
		super(message);
	}

	public InfrastructureFailure(String message, Exception exception) {
		super(message, exception);
	}
}
