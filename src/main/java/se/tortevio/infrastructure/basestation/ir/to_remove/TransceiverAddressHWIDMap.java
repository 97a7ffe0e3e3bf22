package se.tortevio.infrastructure.basestation.ir.to_remove;

import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;

/**
 * Holds the TRX address and HW id for the TRX identified by the address
 *
 */
public class TransceiverAddressHWIDMap {
	/**
	 * Both fields are set only in the constructor and have no setters, so each pair stays fixed.
	 */
	private TransceiverAddress address;
	private String hwId;
	
	public TransceiverAddressHWIDMap(TransceiverAddress address, String hwId) {
		this.address = address;
		this.hwId = hwId;
	}

	public TransceiverAddress getAddress() {
		return address;
	}

	public String getHwId() {
		return hwId;
	}
	
}
