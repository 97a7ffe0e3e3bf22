/*
 * Four frame tag kinds, each bound to a fixed byte code from 0 to 3 that getCode returns.
 */
package se.tortevio.infrastructure.basestation.ir;

public enum TagId {
	SINGLE_FRAME(((byte) 0)),
	START_CONTINUOUS_FRAME((byte) 1),
	STOP_CONTINUOUS_FRAME((byte) 2),
	START_MULTI_CONTINUOUS_FRAME((byte) 3);

	private final byte code;

	private TagId(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}
}
