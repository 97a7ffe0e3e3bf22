/*
 * Battery check for D1 labels that keeps the parent's check logic and decides only which IR
 * replies count as a result.
 */
package se.tortevio.pricerlabel.d1;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.framecodec.IRCommand;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.d1dm.CheckBatteryCommand;

public class CheckBatteryCommandD1 extends CheckBatteryCommand {
	
	public CheckBatteryCommandD1(PricerLabel pricerlabel, CommonServices services) {
		super(pricerlabel,	services);
	}

	/**
	 * A BATOK IR reply in the request counts as a good battery.
	 */
	@Override
	protected boolean hasOkResult(PLFTRequest plRequest) {
		return hasIrResponse(plRequest, IRCommand.BATOK );
	}

	/**
	 * A LOBAT IR reply counts as a low battery.
	 */
	@Override
	protected boolean hasNokResult(PLFTRequest plRequest) {
		return hasIrResponse(plRequest, IRCommand.LOBAT);
	}
}
