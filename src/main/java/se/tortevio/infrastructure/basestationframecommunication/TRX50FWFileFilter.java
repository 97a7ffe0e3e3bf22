/*
 * Sets the inherited PATTERN so it accepts TRX50 hex firmware file names.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import java.util.regex.Pattern;

public class TRX50FWFileFilter extends E3FWFileFilter {

	public TRX50FWFileFilter() {
		PATTERN = Pattern.compile("TRX50_[A-Z]\\d{6}5060\\d{6}.hex");
	}
	
	
	
}
