package se.tortevio.infrastructure.basestationframecommunication;

/**
 * parsed from hex file: address, data and the record type that will be used when
 * writing data.
 */
public class HexFileRecord {

	private byte[] address;
	private byte[] data;
	private byte type;

	public HexFileRecord() {
	}

	/**
	 * The arrays are stored as passed, not copied, so later changes by the caller show up here.
	 */
	public HexFileRecord(byte[] address2, byte[] data2, byte type) {
		this.address = address2;
		this.data = data2;
		this.type = type;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	
	public byte[] getAddress() {
		return this.address;
	}
	
	public byte getType() {
		return this.type;
	}
}
