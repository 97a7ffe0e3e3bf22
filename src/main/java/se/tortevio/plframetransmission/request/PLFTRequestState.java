/*
 * Lifecycle states of a frame transmission request; READY and TRANSMITTING count as both pending
 * and active.
 */
package se.tortevio.plframetransmission.request;

public enum PLFTRequestState {
	READY,
	TRANSMITTING,
	TRANSMITTED,
	TIMED_OUT;
	
	public boolean isPending() {
		return this == READY || this == TRANSMITTING;
	}
	
	public boolean isActive() {
		return this == READY || this == TRANSMITTING;
	}
}
