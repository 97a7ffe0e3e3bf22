/*
 * The values a Frame's state can take; every new Frame starts in READY.
 */
package se.tortevio.infrastructure.basestation.ir;

public enum FrameState {
	READY,
	TRANSMITTING,
	ACK_RECEIVED,
	NACK_RECEIVED
}
