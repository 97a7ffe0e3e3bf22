/*
 * Builds a BasicServerStatus by walking the basestations from the infrastructure service, counting
 * not-ready stations and IR transceivers. Label counts for four subsets come from the ESL subset
 * service.
 */
package se.tortevio.esl.server;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.general.BasicServerStatus;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;

@Service( "BasicServerStatusService" )
public class BasicServerStatusServiceImpl implements BasicServerStatusService {

	private InfrastructureServiceInternal infrastructureService;
	private ESLSubsetServiceInternal eslSubsetService;

	@Autowired
	public BasicServerStatusServiceImpl(InfrastructureServiceInternal infrastructureService,
										ESLSubsetServiceInternal eslSubsetService) {
		this.infrastructureService = infrastructureService;
		this.eslSubsetService = eslSubsetService;
	}

	/**
	 * Calls the infrastructure and subset services fresh on every call and caches nothing, so each
	 * result reflects their state at that moment.
	 */
	@Override
	public BasicServerStatus getBasicServerStatus() {
		int numberOfNotReadyBasestations = 0;
		int infraIrTransmitterCount = 0;
		int notApplicationTransceivers = 0;

		Collection<Basestation> basestationCollection = infrastructureService.getBasestations();

		int numberOfBasestations = basestationCollection.size();

		for ( Basestation basestation : basestationCollection ) {
			if (basestation.getState().isNotReady() ) {
				numberOfNotReadyBasestations++;
			}

			// Basestations without an IR transmission engine add nothing to either transceiver
			// count.
			if ( basestation.getIRTransmissionEngine() != null ) {

				// Adds every transceiver of the engine, whatever its state. For example, 4
				// transceivers with 1 in APPLICATION state add 4 here and 3 to
				// notApplicationTransceivers.
				infraIrTransmitterCount += basestation.getIRTransmissionEngine().getTransceivers().size();

				for ( final Transceiver transceiver : basestation.getIRTransmissionEngine().getTransceivers() ) {
					if (transceiver.getState() != TransceiverState.APPLICATION) {
						notApplicationTransceivers++;
					}
				}
			}
		}

		// Taken as a separate total from the infrastructure service, not derived from the
		// per-basestation loop above.
		int infraTransceiverCount = infrastructureService.getNumberOfTransceivers();
		int numberOfAllLinked = getNoOfESLs( ESLSubset.ALL_LINKED );
		int numberOfWaitingForUpdate = getNoOfESLs( ESLSubset.WAITING_FOR_UPDATE );
		int numberOfRoaming = getNoOfESLs( ESLSubset.ROAMING );
		int numberOfLowBattery = getNoOfESLs( ESLSubset.LOW_BATTERY );

		return new BasicServerStatus( numberOfBasestations, numberOfNotReadyBasestations, infraIrTransmitterCount,
				notApplicationTransceivers, infraTransceiverCount, numberOfAllLinked, numberOfWaitingForUpdate,
				numberOfRoaming, numberOfLowBattery);
	}

	private int getNoOfESLs(ESLSubset subset) {
		return eslSubsetService.getNof(subset);
	}
}
