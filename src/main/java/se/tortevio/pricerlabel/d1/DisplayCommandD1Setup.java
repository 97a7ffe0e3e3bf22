/*
 * Prepares and checks the command data that D1 display commands read from a request. prepare
 * attaches a checksum map and view-handling data, then fills the map with the label's register
 * rows; initialize fails when either is missing.
 */
package se.tortevio.pricerlabel.d1;

import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.cmd.CommandSetupImpl;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.pricerlabel.request.PLRequestTypeDataViewTransmissionHandling;

public class DisplayCommandD1Setup extends CommandSetupImpl {

	public DisplayCommandD1Setup() {

	}

	

	@Override
	public void prepare(PLRequest request) {

		PLRequestTypeDataD1ChecksumMap checksums = new PLRequestTypeDataD1ChecksumMap();

		addDataIfAbsent(request, checksums);
		addDataIfAbsent(request,  new PLRequestTypeDataViewTransmissionHandling());
		
		// Registers are read from the database on every prepare, in REGID order.
		checksums.loadRegisters(D1PLDBManager.getD1Instance().loadRegisters(request.getBarcode()));
	}

	@Override
	public void initialize(PLRequest request) throws ESLFailStateException {

		// Both checks throw ESLFailStateException, so a request lacking either data type fails
		// here rather than at first use.
		if (!request.hasCommandData(PLRequestTypeDataD1ChecksumMap.class)) {
			throw new ESLFailStateException("Internal error: Missing required command data of type PLRequestTypeDataD1ChecksumMap");
		}
		if (!request.hasCommandData(PLRequestTypeDataViewTransmissionHandling.class)) {
			throw new ESLFailStateException("Internal error: Missing required command data of type PLRequestTypeDataViewTransmissionHandling");
		}
		

	}
}
