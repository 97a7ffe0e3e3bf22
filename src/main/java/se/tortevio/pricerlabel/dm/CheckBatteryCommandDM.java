/*
 * Battery check whose two result hooks look for the battery OK and battery not-OK reply codes in
 * the request; all other behaviour is inherited.
 */
package se.tortevio.pricerlabel.dm;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.d1dm.CheckBatteryCommand;

public class CheckBatteryCommandDM extends CheckBatteryCommand {
	public CheckBatteryCommandDM(PricerLabel barcode, CommonServices plService) {
		super(barcode, plService);
	}

	@Override
	protected boolean hasOkResult(PLFTRequest request) {
		return hasDmResponse(request, DMIRCommand.BAT_OK);
	}

	@Override
	protected boolean hasNokResult(PLFTRequest request) {
		return hasDmResponse(request, DMIRCommand.BAT_NOK);
	}
}
