package se.tortevio.esl.server;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusCheckLevel;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;

public interface ServerStatusServiceInternal extends ServerStatusService{

	/**
	 * A null value is stored as an empty string. PLFT/TRANSMISSION_EFFICIENCY is rejected here.
	 */
	void setValue(ServerStatusSubsystem subsystem,ServerStatusKey key, Object value);
	
	/**
	 * Stores a timestamped point. Only PLFT/TRANSMISSION_EFFICIENCY is accepted, and any other
	 * pair throws IllegalArgumentException.
	 */
	void setMinuteSnapshotValue(ServerStatusSubsystem subsystem,ServerStatusKey key, Object value,long timestamp);

	void snapshot();

	void persist();

	/**
	 * Each series lists buffered snapshots and may carry a current partial value.
	 */
	Map<String, Collection> getHistory();

	Object getValue(ServerStatusSubsystem subsystem, ServerStatusKey key);

	boolean isBackOfficeBusy();

	/**
	 * @return Full status map, containing ALL fields regardless of persistance etc. Not intended for general consumption
	 */
	Map<ServerStatusSubsystem, ConcurrentHashMap<ServerStatusKey,Object>> getStatusMap();

	/**
	 * Updates the history page cache. Generally invoked asynchronously from logic calling database
	 */
	void updateHistoryPage();

	/**
	 * Updates the backoffice command history.
	 *  if incoming id = last known id, update last item
	 *  else invalidate and update on next read 
	 * 
	 * @param id id of the latest backoffice command
	 */
	void updateBackOfficeCommandHistory(long id);

	/**
	 * Invalidate history once a minute in order to catch external changes in database
	 */
	void invalidateHistory();

	/**
	 * Assert if server is alive to a certain degree
	 * 
	 * @throws IllegalArgumentException for an unhandled check level
	 */
	boolean isAlive(ServerStatusCheckLevel simple);

}
