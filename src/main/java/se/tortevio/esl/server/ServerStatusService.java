/*
 * Provides back office status for a given interval in minutes.
 */
package se.tortevio.esl.server;

import se.tortevio.basesupport.pojo.general.BackofficeStatus;

public interface ServerStatusService {

	BackofficeStatus getBackOfficeStatus(int intervalInMinutes);

}
