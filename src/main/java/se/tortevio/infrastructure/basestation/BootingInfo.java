/*
 * Mutable holder for bootloader, application and hardware version bytes, serial number bytes,
 * status, mode, flags, checksum, name and description. Every field starts non-null: arrays as two
 * zero bytes, bytes as 0 and strings as empty, so getters return these defaults until a setter
 * replaces them.
 */
package se.tortevio.infrastructure.basestation;

public class BootingInfo {
    
    /**
     * The array setters store the caller's array, and the getters hand back that same reference,
     * so changes made on either side show on the other.
     */
    private byte[] bootloaderVersion = {0,0};
    private byte[] applicationVersion = {0,0};
    private byte[] hardwareVersion = {0,0};
    private byte[] serialNumber = {0,0};
    
    private byte status = 0;
    private byte mode = 0;
    private byte flags = 0;
    private byte checksum = 0;
    
    private String name = "";
    private String description = "";
	
	public byte[] getBootloaderVersion() {
		return bootloaderVersion;
	}
	public void setBootloaderVersion(byte[] bootloaderVersion) {
		this.bootloaderVersion = bootloaderVersion;
	}
	public byte[] getApplicationVersion() {
		return applicationVersion;
	}
	public void setApplicationVersion(byte[] applicationVersion) {
		this.applicationVersion = applicationVersion;
	}
	public byte[] getHardwareVersion() {
		return hardwareVersion;
	}
	public void setHardwareVersion(byte[] hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
	public byte[]  getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(byte[]  serialNumber) {
		this.serialNumber = serialNumber;
	}
	public byte getStatus() {
		return status;
	}
	public void setStatus(byte status) {
		this.status = status;
	}
	public byte getMode() {
		return mode;
	}
	public void setMode(byte mode) {
		this.mode = mode;
	}
	public byte getFlags() {
		return flags;
	}
	public void setFlags(byte flags) {
		this.flags = flags;
	}
	public byte getChecksum() {
		return checksum;
	}
	public void setChecksum(byte checksum) {
		this.checksum = checksum;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
    

}
