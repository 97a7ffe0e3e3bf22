package se.tortevio.infrastructure.basestation;

import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Operations that take the entity rather than an address string.
 */
public interface BasestationProxyInternal extends BasestationProxy {
	
	/**
	 * Boots the provided basestation.
	 * @param oBasestation the basestation to boot.
	 */
	public void bootBasestation(Basestation oBasestation);
	
	/**
	 * Releases one boot permit per basestation.
	 */
	public void releaseBootPermits();
	
	/**
	 * Reboots the basestation unless it is booting or transmitting.
	 * @param oBasestation the basestation to reboot.
	 * @return a status message.
	 */
	public String reboot(Basestation oBasestation);
}
