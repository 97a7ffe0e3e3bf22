package se.tortevio.infrastructure.basestation;

import java.util.Set;

import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.infrastructure.basestation.ir.to_remove.TransceiverAddressHWIDMap;

/**
 * Basestation operations addressed by the address string.
 */
public interface BasestationProxy {

	/**
	 * Unassigns transceivers that are in the map from the Basestation, and updates DB.
	 * @param basestationAddress
	 * @param oTransceiverAddressHWIDMaps
	 */
	public void unassignTransciever(BasestationAddress basestationAddress, Set<TransceiverAddressHWIDMap> oTransceiverAddressHWIDMaps);

	/**
	 * Returns a status text; busy states are reported in the text, not thrown.
	 */
	public String rebootBasestation(String baseStationAddress);

	/**
	 * Returns a status text telling whether the command chain started.
	 */
	public String invokeHeavyInfraCommand(String baseStationAddress);
}
