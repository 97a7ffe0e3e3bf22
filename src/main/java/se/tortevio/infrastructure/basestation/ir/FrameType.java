/*
 * Frame kinds, each carrying an integer code; Frame uses REGULAR (0) unless given another type.
 */
package se.tortevio.infrastructure.basestation.ir;

public enum FrameType {
	KEYCODE_FRAME(-1),
	REGULAR(0),
	DISP_CTRL_FRAME(0x20),
	LDBMODE_FRAME(0x21),
	PING_FRAME(0x23),
	LD2BYTE_FRAME(0x24),

	FALSE_ACK_FRAME(0x2A),
	FALSE_ACK_LAST_FRAME(0x2B),
	FALSE_ACK_FIRST_FRAME(0x2C),

	FLASH_LED_FRAME(0X2F),
	SNAC_FRAME(0X30),
	ROAM_FRAME(0x63);

	private int code;

	FrameType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Enum constants are single shared instances, so this changes the code everywhere the constant
	 * is used.
	 */
	public void setCode(int code) {
		this.code = code;
	}

}
