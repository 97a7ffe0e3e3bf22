/*
 * Timer task that, on each run, looks up the label service in the application context and calls
 * its reset. Any exception is logged as a warning so it does not escape into the Timer thread.
 */
package se.tortevio.item;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

public class ESLHistoryTask extends TimerTask {

    private static final Logger log = LogManager.getLogger(ESLHistoryTask.class);

    /**
     * Runs the ESL history job of the pricer label service.
     */
    @Override
	public void run() {
		try {
            // Looked up on every run rather than kept, so each run needs the application context
            // to be available.
            PricerLabelServiceInternal pricerLabelService = PricerApplicationContextHolder.getBean(PricerLabelServiceInternal.class);
			pricerLabelService.reset();
		} catch (Exception e) {
			log.warn("L67173 : Unhandled runtime exception: "+e.getMessage(), e);
		}		
	}

}
