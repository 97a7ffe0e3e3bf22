/*
 * Carries out basestation commands by looking the basestation up through
 * InfrastructureServiceInternal and acting on its transmission engines. Unassigning shifts each
 * transceiver address to zero-based numbers, removes it from the IR engine and deletes it through
 * the service. Rebooting checks state and busy flag before bootBasestation marks the basestation
 * BOOTING and reconnects its engine. The heavy command submits a status command chain and marks
 * the basestation APPLICATION when accepted.
 */
package se.tortevio.infrastructure.basestation;

import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.basestation.ir.commands.BSStatusCommandChain;
import se.tortevio.infrastructure.basestation.ir.to_remove.TransceiverAddressHWIDMap;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

@Component("BasestationProxy")
public class BasestationProxyImpl implements BasestationProxyInternal {
	private static final Logger log = LogManager.getLogger(BasestationProxyImpl.class);

	private InfrastructureServiceInternal infraService;

	/**
	 * Starts with zero permits; within this class, permits are added only by releaseBootPermits.
	 */
	private final Semaphore bootSemaphore = new Semaphore(0);

	@Autowired
	protected BasestationProxyImpl(InfrastructureServiceInternal infraService) {
		this.infraService = infraService;
	}

	/**
	 * Lets code outside Spring injection obtain the same bean from the application context holder.
	 */
	public static BasestationProxyInternal getInstance() {
		return PricerApplicationContextHolder.getBean(BasestationProxyInternal.class);
	}

	/**
	 * Subtracts 1 from both port number and cable index and keeps the HWID; e.g. port 1, cable 3
	 * becomes port 0, cable 2.
	 */
	private TransceiverAddressHWIDMap changeToZeroIndexed(final TransceiverAddressHWIDMap oTransceiverAddressHWIDMap) {
		return new TransceiverAddressHWIDMap(new TransceiverAddress(oTransceiverAddressHWIDMap.getAddress().getPortNo() - 1, oTransceiverAddressHWIDMap.getAddress().getCableIndex() -1),
				oTransceiverAddressHWIDMap.getHwId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unassignTransciever(final BasestationAddress basestationAddress, final Set<TransceiverAddressHWIDMap> oTransceiverAddressHWIDMaps){
		log.info("I12056 : Inside unassignTransciever of BSProxy with BS Address " + basestationAddress.getAddress());
		log.info("I12057 : Size of oTransceiverAddressHWIDMaps = " + oTransceiverAddressHWIDMaps.size());
		for (final TransceiverAddressHWIDMap oTransceiverAddressHWIDMap : oTransceiverAddressHWIDMaps) {
			log.info("I12058 : TransceiverAddress = " + oTransceiverAddressHWIDMap.getAddress() + " with HWID = " + oTransceiverAddressHWIDMap.getHwId());
		}
		// An empty set skips the basestation lookup, so nothing happens beyond the log lines.
		if (! oTransceiverAddressHWIDMaps.isEmpty()){
			try {
				final Basestation oBasestation = infraService.getBasestationByAddress(basestationAddress);
				for (final TransceiverAddressHWIDMap oTransceiverAddressHWIDMap : oTransceiverAddressHWIDMaps) {
					final TransceiverAddressHWIDMap oTrasc = changeToZeroIndexed(oTransceiverAddressHWIDMap); 
					final Transceiver transreiver = oBasestation.getIRTransmissionEngine().removeTransceiver(oTrasc.getAddress());
					// A null result means the engine had no transceiver at that address; only
					// removed transceivers are deleted through the service.
					if (transreiver != null) {
						infraService.deleteTransceiver(transreiver);
					}
				}
			} catch (RuntimeException e) {
				// A runtime failure stops processing of the remaining entries and is only logged,
				// so the caller is not told.
				log.error("E12398 : Exception: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bootBasestation(final Basestation oBasestation) {
		try {
			log.info("I12059 : Boot BS Called for "+oBasestation.getAddress());
			// When the engine is not connected, the state is left unchanged and only a warning is
			// logged.
			if (oBasestation.getTransmissionEngine().isConnected()) {

				// BOOTING is set before reconnect() so that reboot() refuses further requests while
				// this one runs.
				oBasestation.getStateListener().update(BasestationState.BOOTING);
				oBasestation.getTransmissionEngine().reconnect();

			} else {
				log.warn("W90187 : {} the Basestation is not connected.", oBasestation.getAddress());
			}
		} catch (final Exception e) {
			// Exceptions from the state update or reconnect are logged here and not passed on to
			// reboot or other callers.
			log.warn("W12060 : Exception in bootbasestation "+oBasestation.getAddress()+e.getMessage());
			log.debug("D12061 : Exception in bootbasestation "+oBasestation.getAddress(),e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void releaseBootPermits() {
		// Adds one permit per basestation the service currently knows; repeated calls keep adding,
		// since a Semaphore's permits accumulate.
		bootSemaphore.release(infraService.getBasestations().size());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String rebootBasestation(String address) {
		// Wraps the address string in a BasestationAddress and delegates to reboot.
		return reboot(infraService.getBasestationByAddress(new BasestationAddress(address)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String reboot(Basestation oBasestation) {
		log.info("I12080 : {} Received Reboot call for Basestation: ",
				oBasestation.getBasestationAddress());
		BasestationState oState = oBasestation.getState();
		String oResponse = "";

		// BOOTING or BOOT always refuses; IRREADY or APPLICATION refuses only while the engine is
		// busy; any other state boots. E.g. FAULTY with a busy engine still reboots.
		if ((oState == BasestationState.BOOTING)
				|| (oState == BasestationState.BOOT)) {
			log.warn(
					"W90150 : {} Basestation is Booting, Try after sometime.",
					oBasestation.getBasestationAddress());
			oResponse = " Basestation " + oBasestation.getName() + " : "
					+ oBasestation.getAddress()
					+ " is Booting, Try after sometime";
		} else if (((oState == BasestationState.IRREADY)
				|| (oState == BasestationState.APPLICATION))
						&& oBasestation.getTransmissionEngine().isBusy()) {
			log.warn("W90151 : {} is transmitting, try after sometime.",
					oBasestation.getBasestationAddress());
			oResponse = " Basestation " + oBasestation.getName() + " : "
					+ oBasestation.getAddress()
					+ " is transmitting , try after sometime";
		} else {
			bootBasestation(oBasestation);
			oResponse = " Rebooting the Basestation "
					+ oBasestation.getName() + " : "
					+ oBasestation.getAddress();
		}
		return oResponse;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String invokeHeavyInfraCommand(String address) {
		Basestation bs = infraService.getBasestationByAddress(new BasestationAddress(address));
		// The state becomes APPLICATION only when sendInfraCommand returns true; false leaves the
		// state unchanged and returns the busy message.
		if(bs.getIRTransmissionEngine().sendInfraCommand(new BSStatusCommandChain(bs, true))){		
			bs.getStateListener().update(BasestationState.APPLICATION);
		return "Infrastructure Heavy Command started"; 
		}
		return "Infrastructure is busy with Transmission";
	
	}
}
