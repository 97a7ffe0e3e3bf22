/*
 * Keeps one date string, fixed at construction, and builds the job's SQL from it on each
 * getSimpleSQL call.
 */
package se.tortevio.esl.item.pricechangestatistics;

import se.tortevio.basesupport.concurrent.BackgroundJob;

/**
 * Background job counting one price change for the given date in ESLHISTORY.
 */
public class PCSUpdater implements BackgroundJob {

	private final String aDate;
	
	public PCSUpdater(String date) {
	    aDate = date;
	}
	
    /**
     * Generates the ESLHISTORY insert/update statement
     */
    @Override
    public String getSimpleSQL() {
    	// With no row for the key, this inserts a price change count of 1 and zeroed other
    	// counters; otherwise it only adds 1 to PRICE_CHANGE_COUNT.
    	return "INSERT INTO ESLHISTORY ( DATE_ACTIVITY, PRICE_CHANGE_COUNT, LINKS_COUNT, " +
        "UNLINKS_COUNT, PRICE_DISP_PROB_COUNT ) VALUES " +
        "('" +
        quoteLiteral( aDate ) +
        "',1, 0, 0, 0 ) " +
        "ON DUPLICATE KEY UPDATE " +
        "PRICE_CHANGE_COUNT = PRICE_CHANGE_COUNT + 1";
    }

    /**
     * Doubles backslashes and single quotes so the date stays inside its quoted literal.
     */
    private static String quoteLiteral( String value ) {
        if( value == null ) {
            return null;
        }
        return value.replace( "\\", "\\\\" ).replace( "'", "''" );
    }
}
