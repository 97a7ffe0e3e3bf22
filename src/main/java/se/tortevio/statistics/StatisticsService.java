package se.tortevio.statistics;

/**
 * A service for gathering statistics about the server and then sending that 
 * statistics.
 */
public interface StatisticsService {
	/**
	 * Gathers the statistics, including tracked item changes and the
	 * logged browser usage, and sends them.
	 * 
	 * @return true if sending was successful
	 *         false otherwise
	 **/
	public boolean sendStatistics();

	/**
	 * A method used to perform logging of which browser that are used and how
	 * many times that browser has been logged since the last time the
	 * statistics was sent. This operation is performed even when the
	 * statistics gathering isn't enabled.
	 * 
	 * @param browser the browser used
	 */
	public void logBrowserInfo(String browser);
}
