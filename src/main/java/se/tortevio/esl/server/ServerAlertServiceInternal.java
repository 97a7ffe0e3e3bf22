/*
 * Adds alert creation, removal by id and archive cleanup for server-side callers.
 */
package se.tortevio.esl.server;

import se.tortevio.jpa.entity.alert.ServerAlert;

public interface ServerAlertServiceInternal extends ServerAlertService {

	Long addOnlyAlert( ServerAlert serverAlert );

	boolean removeAlert(Long alertId );

	void removeOldAlertsFromArchive();

	@Deprecated
	Long addOrRemoveAlert( ServerAlert serverAlert );

}
