package se.tortevio.bootloader.diagnostics;

/**
 * Adds retention-based purging of diagnostics files to the public service.
 */
public interface DiagnosticsServiceInternal extends DiagnosticsService {

	/**
	 * @param numberOfDays will delete any diagnostics zip with a creation time
	 *                     older than numberOfDays.
	 */
	void cleanOldEntries(int numberOfDays);

}
