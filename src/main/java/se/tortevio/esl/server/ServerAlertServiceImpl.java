/*
 * Keeps the set of currently active server alerts in an in-memory map keyed by repository id. The
 * repository keeps every alert ever saved as history. Adding saves to the repository first and
 * then caches the saved entity. Removing only drops the map entry, so history rows remain until
 * removeOldAlertsFromArchive deletes those older than the configured lifetime.
 */
package se.tortevio.esl.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.eslalert.EslAlertService;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.ServerAlertRepository;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service( "ServerAlertService" )
public class ServerAlertServiceImpl implements ServerAlertServiceInternal, EslAlertService {

	private static final Logger log = LogManager.getLogger( ServerAlertServiceImpl.class );

	/**
	 * Active alerts only, keyed by the id given by the repository on save. The map's contents are
	 * lost on restart, while the repository keeps them.
	 */
	Map<Long,ServerAlert> serverAlertsMap = new ConcurrentHashMap<>();

	private final ServerAlertRepository repository;
	private final SystemParameterInternal systemParameter;
	private final DateTimeService dateTimeService;

	@Autowired
	public ServerAlertServiceImpl(
			ServerAlertRepository serverAlertRepository,
			SystemParameterInternal systemParameter,
			DateTimeService dateTimeService
	) {
		this.repository = serverAlertRepository;
		this.systemParameter = systemParameter;
		this.dateTimeService = dateTimeService;
	}


	@Override
	public List<ServerAlert> getServerAlerts() {
		// Copies the map values and sorts by id, so the list follows save order and callers can
		// change it freely.
		ArrayList<ServerAlert> alertList = new ArrayList<>( this.serverAlertsMap.values() );
		alertList.sort(( o1, o2 ) -> o1.getId().compareTo( o2.getId() ) );
		return alertList;
	}

	@Override
	@Deprecated
	public Long addOrRemoveAlert(ServerAlert serverAlert) {

		// Loops until removeAlert returns false. With a null id, each pass removes one more map
		// entry equal to the alert. With an id set, the second pass finds nothing.
		if ( serverAlert.getSeverity() == AlertSeverity.OK ) {
			while ( removeAlert( serverAlert ) );
			return null;
		} else {
			return addOnlyAlert( serverAlert );
		}
	}

	@Override
	public synchronized Long addOnlyAlert(ServerAlert serverAlert) {

		if ( serverMapContainsAlert( serverAlert ) >= 0 ) {
			log.trace( "L80003 : Alert already exists: {}", serverAlert );
			return null;
		} else {
			log.debug("L90170 : Alert state change {}", serverAlert );
			ServerAlert returnedAlert = repository.save( serverAlert );

			if ( returnedAlert == null) {

				log.error( "L80215 : Alert could not be saved {}", serverAlert );
				return null;
			}
			// The saved entity, not the argument, is cached, because it carries the generated id.
			serverAlertsMap.put( returnedAlert.getId(), returnedAlert );
			return returnedAlert.getId();
		}

	}

	@Override
	public boolean removeAlert(Long alertId) {
		final ServerAlert removedAlert = serverAlertsMap.remove(alertId);

		if(removedAlert != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean removeAlert( ServerAlert serverAlert ) {
		final Long serverAlertId = serverAlert.getId();
		// When the alert has no id, an entry equal to it is searched for in the map instead.
		Long id = serverAlertId != null ? serverAlertId : serverMapContainsAlert( serverAlert );
		final ServerAlert removedAlert = serverAlertsMap.remove(id);

		if(removedAlert != null) {
			log.debug("L80002 : Alert removed {}", removedAlert);
			return true;
		}
		return false;
	}

	@Override
	public void removeOldAlertsFromArchive() {
		final int days = systemParameter.getInt( SystemParameters.LOGS_LIFE_TIME );
		// 24L makes the product long, e.g. 30 days is 2,592,000,000 ms, which is more than an int
		// can hold.
		long milliSecondsBack = days * 24L * 60L * 60L * 1000L; // last 'days' in milliseconds

		long currentTime = dateTimeService.getCurrentTimeMillis();
		Date thresholdDate = new Date( currentTime - milliSecondsBack );

		Iterable<ServerAlert> expendableServerAlertsIterable = repository.findByTimeStampBefore( thresholdDate );
		// Deletes from the repository only. Active alerts in the map are left untouched.
		repository.delete( expendableServerAlertsIterable );
	}

	@Override
	public List<ServerAlert> getAlertHistory() {

		// Returns every stored alert, active or removed, in the order the repository gives them.
		return StreamSupport.stream( repository.findAll().spliterator(), false ).collect(Collectors.toList() );

	}


	/**
	 * Returns the key of the first map entry equal to the alert by equals, or -1L when none
	 * matches.
	 */
	private Long serverMapContainsAlert( ServerAlert serverAlert ) {

		for ( Map.Entry<Long,ServerAlert> entry : this.serverAlertsMap.entrySet() ) {

			if ( entry.getValue().equals( serverAlert ) ) {
				return entry.getKey();
			}
		}

		return -1L;
	}
}
