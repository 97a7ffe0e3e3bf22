/*
 * Public read access to active alerts and alert history, plus alert removal.
 */
package se.tortevio.esl.server;

import java.util.List;

import se.tortevio.jpa.entity.alert.ServerAlert;

public interface ServerAlertService {

	List<ServerAlert> getServerAlerts();
	List<ServerAlert> getAlertHistory();

	boolean removeAlert(ServerAlert alert);

}
