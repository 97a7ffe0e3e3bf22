/*
 * Update command for D1 labels that inherits all sending and response handling from
 * DisplayCommandD1 and only routes prepare and initialize through its own DisplayCommandD1Setup
 * instance.
 */
package se.tortevio.pricerlabel.d1;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.exception.ESLFailStateException;

public class UpdateCommandD1 extends DisplayCommandD1 {
	
	private static final Logger logger = LogManager.getLogger(UpdateCommandD1.class);
	/**
	 * Each command instance gets its own setup object, which both prepare and initialize use.
	 */
	private DisplayCommandD1Setup setup = new DisplayCommandD1Setup();
	
	public UpdateCommandD1(PricerLabel label, CommonServices services) {
		super(label, services);
	}
	
	/*==========================================
	 * Generic preparation & initialization methods
	 */
	
	@Override
	public void prepare(PLRequest request) {
		setup.prepare(request);
	}
	
	@Override
	public void initialize(PLRequest request) throws ESLFailStateException {
		setup.initialize(request);
	}	    
    
}
