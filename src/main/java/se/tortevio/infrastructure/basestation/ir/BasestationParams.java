package se.tortevio.infrastructure.basestation.ir;

/**
 * This Enum holds the command parameters for the basestation commands
 * 
 *
 */
public enum BasestationParams{
	
	/**
	 * Lets you control the lights on the front panel of the basestation.
	 */
	PARAM_LED(0),
	PARAM_OPERSTATE(4),
	/**
	 * Parameter Basestation ID
	 */
	PARAM_SWID(8),
	
	PARAM_HWID(9),
	
	PARAM_TXMASKLIM(11),
	
	PARAM_SCTMOUT(14),
	
	/**
	 * Parameter Basestation power
	 */
	PARAM_TXPOW(20),
	
	PARAM_BSNAME(33);
	
	private int code;
	
	private BasestationParams (int code) {
        this.code = code;
    }
	
	/**
	 * All codes are below 128, so the byte cast keeps each value. PARAM_SCTMOUT's 14 is also the
	 * value describeSubCommand names SCTMOUT.
	 */
	public byte getCode() { 
		return (byte) code; 
	}
}
