/*
 * Represents one electronic shelf label at runtime. It holds an ordered queue of PLRequests, a
 * current request, a set of wait-for-next ids and a persisted PricerLabelEntity that the dao reads
 * and writes. Requests enter through enqueueRequest, which places, deduplicates and re-prioritises
 * them. Callers take them with peekRequest or pollRequest and run each through executeRequest,
 * then pass transmission responses to processResponse; both build a Command through
 * CommandFactory. The battery, state, access code, keycode, overlay and transmission-list
 * accessors all read or write the entity, so loadEntity or ensureEntity must set it before any of
 * them is used.
 */
package se.tortevio.pricerlabel;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.DoNotReportFurtherErrors;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPricerLabel;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.jpa.entity.PricerLabelEntity;
import se.tortevio.jpa.entity.PricerLabelProperty;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.eslinfo.AccessCodeAccess;
import se.tortevio.plframetransmission.eslinfo.ESLBatteryStateAccess;
import se.tortevio.plframetransmission.eslinfo.EslLowBatteryDateAccess;
import se.tortevio.plframetransmission.eslinfo.EslStateAccess;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.cmdfactory.CommandFactory;
import se.tortevio.pricerlabel.dm.DisplayCommandDM;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Implements the battery, low-battery-date, access-code and state access interfaces by delegating
 * to the entity, and the waiter interface through the wait-for-next id set.
 */
public class PricerLabel
		implements ESLBatteryStateAccess, EslLowBatteryDateAccess, AccessCodeAccess, EslStateAccess, PLRequestWaiterer {
	private static final Logger logger = LogManager.getLogger(PricerLabel.class);

	private final ValidESLBarcode barcode;
	private final CommonServices svcs;

	/**
	 * Pending requests in processing order: pollRequest and peekRequest take index 0, and
	 * getPriority reports that request's priority.
	 */
	private final List<PLRequest> pLReqQueue = new ArrayList<>();

	@Getter
	@Setter
	private PLRequest currentRequest;

	@Getter
	private final DeviceCapabilities deviceCapabilities;

	@Getter
	@Setter
	private ViewList viewList;

	@Getter
	@Setter
	private boolean busy;

	protected final PricerLabelDao dao;

	/**
	 * Ids of requests that asked to run next; failAllRequests and dropAllRequestsForRoaming clear
	 * it together with the queue.
	 */
	@Getter
	private volatile Set<Long> waitForNextIds = new HashSet<>();

	/**
	 * Persisted label row. It stays null until loadEntity finds a row or ensureEntity creates one,
	 * and every entity-backed accessor dereferences it.
	 */
	protected PricerLabelEntity entity;

	@Getter
	@Setter
	private boolean dirty = false;

	/**
	 * Numbers the IR-key frames built for this label; wraps after 255.
	 */
	private byte sequenceNumber;

	/**
	 * Entity-only constructor: svcs, dao and deviceCapabilities stay null, so methods that reach
	 * those fields cannot be used on an instance built this way.
	 */
	protected PricerLabel(ValidESLBarcode barcode, PricerLabelEntity entity) {
		this.barcode = barcode;
		this.svcs = null;
		this.deviceCapabilities = null;
		this.dao = null;
		this.entity = entity;
	}

	public PricerLabel(ValidESLBarcode barcode, CommonServices svcs) {
		this.svcs = svcs;
		this.barcode = barcode;
		// Broadcast barcodes get no device capabilities. For that reason processResponse checks
		// isBroadcastESL before it calls getDeviceCapabilities.
		if (!this.barcode.isBroadcastESL()) {
			this.deviceCapabilities = svcs.getDevCap().getDeviceCapabilities(this.barcode);
		} else {
			this.deviceCapabilities = null;
		}
		this.dao = PricerApplicationContextHolder.getBean(PricerLabelDao.class);

	}

	/**
	 * Loads entity if it exists.
	 * 
	 * @return true if the object exists in database, false otherwise.
	 */
	public boolean loadEntity(Connection conn) {
		// Without a connection the dao does the lookup on its own; with one, the lookup runs on
		// the caller's connection. In both cases a missing row leaves entity null and the method
		// returns false.
		if (conn == null) {
			entity = dao.findByBarcode(getBarcode());
		} else {
			entity = dao.findByConnectionAndBarcode(conn, getBarcode());
		}
		
		return entity != null;
	}

	/**
	 * Creates the entity if it doesn't exist.
	 */
	public void ensureEntity() {
		// The new entity starts in OK state. It exists only in memory here until a later dao call,
		// such as the one in setBatteryState or updateState, writes it.
		if (entity == null) {
			entity = new PricerLabelEntity();
			entity.setBarcode(getBarcode());
			setState(ESLState.OK);
		}
	}

	public ValidESLBarcode getBarcode() {
		return barcode;
	}

	public boolean supportsPageSwitching() {
		return hasFeature3(EslFeature.PAGE_SWITCHING);
	}

	@Override
	public String toString() {
		return "PricerLabel [barcode=" + barcode + "]";
	}

	/*
	 * Roaming task methods for the command
	 */

	/**
	 * Checks if the next task is a roaming task.
	 *
	 * @return Returns <code>true</code> if the next task is a roaming task.
	 */
	@Override
	public boolean roamAtHeadOfQueue() {
		// Only the current request and the head of the queue are checked; a roaming request
		// further back does not count.
		if (currentRequest != null && currentRequest.isOfType(PLRequestType.ROAMING)) {
			return true;
		}

		if (!pLReqQueue.isEmpty()) {
			Iterator<PLRequest> iter = pLReqQueue.iterator();
			PLRequest next = iter.next();
			if (next.isOfType(PLRequestType.ROAMING)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns false only when a SET_NEW_ACCESS_CODE request is turned away because one is already
	 * queued. Every other path adds the request and returns true.
	 */
	public boolean enqueueRequest(PLRequest request) {
		// Process next but over all top priorities.
		if (request.getPriority() == TransmissionPriority.RealTime) {
			// A realtime flash takes the slot of the first queued flash, or goes first if there is
			// none.
			if (request.isOfType(PLRequestType.FLASH_LED)) {
				replaceOrPrependRequest(request);
				return true;
			}

			logger.debug("L44348 : {} Running realtime request id: {} as next, disregarding queue.", barcode,
					request.getRequestId());
			// Other realtime requests go to the very front, ahead of everything queued, including
			// earlier realtime requests.
			pLReqQueue.add(0, request);
			return true;
		}

		// Process next in queue but after real time requests.
		if (request.isWaitingForNextId()) {
			logger.debug("L67375 : {} Running request id: {} as next, disregarding queue.", barcode,
					request.getRequestId());
			pLReqQueue.add(0, request);
			return true;
		}

		if (!pLReqQueue.isEmpty()) {
			// A new UPDATE supersedes each queued UPDATE. The dropped ones are reported done with
			// SUCCESS and the label's current state, so whoever waits on them is released.
			if (request.isOfType(PLRequestType.UPDATE)) {
				Iterator<PLRequest> iter = pLReqQueue.iterator();
				while (iter.hasNext()) {
					PLRequest plRequest = iter.next();
					if (plRequest.isOfType(PLRequestType.UPDATE)) {
						logger.debug(
								"L65549 : {} Incoming update request, removing duplicate update request in queue, dropping id: {}",
								barcode, plRequest.getRequestId());
						plRequest.notifyDone(ResultCode.SUCCESS, getState());
						iter.remove();
					}
				}
			}

			// Only one access-code change may be queued; a second one is not added at all.
			if (request.isOfType(PLRequestType.SET_NEW_ACCESS_CODE)) {
				Iterator<PLRequest> iter = pLReqQueue.iterator();
				while (iter.hasNext()) {
					PLRequest plRequest = iter.next();
					if (plRequest.isOfType(PLRequestType.SET_NEW_ACCESS_CODE)) {
						logger.debug("L67299 : {} Incoming SNAC request, already SNACs in queue, not adding.", barcode);
						return false;
					}
				}
			}

			// A forced update supersedes both plain and forced updates already queued. Example:
			// queue [UPDATE a, FLASH b, FORCED_UPDATE c] plus incoming forced update d gives
			// [FLASH b, d].
			if (request.isOfType(PLRequestType.FORCED_UPDATE)) {
				Iterator<PLRequest> iter = pLReqQueue.iterator();
				while (iter.hasNext()) {
					PLRequest plRequest = iter.next();
					if (plRequest.isOfType(PLRequestType.UPDATE) || plRequest.isOfType(PLRequestType.FORCED_UPDATE)) {
						logger.debug(
								"L65559 : {} Incoming Forced Update request, removing duplicate fu/update request in queue",
								barcode);
						plRequest.notifyDone(ResultCode.SUCCESS, getState());
						iter.remove();
					}
				}
			}
		}

		logger.debug("L65988 : {} Added request {} to internal ESL queue to be processed after current request",
				getBarcode(), request.getRequestType());
		pLReqQueue.add(request);

		// Walks from tail to head, starting with NeverTransmit. Each request is handed the
		// priority carried from the request behind it, and its priority after setPriority is
		// carried on to the one in front. The debug line fires when the carried value compares
		// greater than the request's own.
		TransmissionPriority prevPrio = TransmissionPriority.NeverTransmit;
		for (int i = pLReqQueue.size() - 1; i >= 0; --i) {
			PLRequest r = pLReqQueue.get(i);
			if (logger.isDebugEnabled() && prevPrio.compareTo(r.getPriority()) < 0) {
				logger.debug(
						"L44341 : {} Incoming request changing priorities for existing requests. New Prio: {} for PLRequest with id: {}",
						getBarcode(), prevPrio, r.getRequestId());
			}

			r.setPriority(prevPrio);

			prevPrio = r.getPriority();
		}

		return true;
	}

	/**
	 * Replaces the first queued flash command with this request. If no flash
	 * command is in the queue the request is instead added first.
	 *
	 * @param request
	 *            The new request to add. Must not be <code>null</code>.
	 */
	public void replaceOrPrependRequest(PLRequest request) {
		// Finds the index of the first FLASH_LED request. The replaced request is reported done
		// with SUCCESS and OK state, and the new request takes over its position in the queue.
		OptionalInt index = IntStream.range(0, pLReqQueue.size())
				.filter(i -> pLReqQueue.get(i).getRequestType() == PLRequestType.FLASH_LED).findFirst();

		if (index.isPresent()) {
			int i = index.getAsInt();
			logger.debug("L45478 : {} Replacing request '{}' on position {} in queue with new request '{}'", barcode,
					pLReqQueue.get(i).getRequestId(), i, request.getRequestId());
			pLReqQueue.get(i).notifyDone(ResultCode.SUCCESS, ESLState.OK);
			pLReqQueue.set(i, request);
		} else {
			logger.debug("L45479 : {} Putting request '{}' first in queue", barcode, request.getRequestId());
			pLReqQueue.add(0, request);
		}
	}

	public TransmissionPriority getPriority() {
		// Without queued requests the label reports NeverTransmit.
		if (hasQueuedRequests()) {
			return pLReqQueue.get(0).getPriority();
		}

		return TransmissionPriority.NeverTransmit;
	}

	public boolean hasQueuedRequests() {
		return pLReqQueue.size() > 0;
	}

	public PLRequest pollRequest() {
		// An empty queue gives null rather than an exception.
		if (pLReqQueue.isEmpty()) {
			return null;
		}
		return pLReqQueue.remove(0);
	}

	public PLRequest peekRequest() {
		if (pLReqQueue.isEmpty()) {
			return null;
		}
		return pLReqQueue.get(0);
	}

	public boolean anyRequestMatches(Predicate<PLRequest> predicate) {
		return pLReqQueue.stream().anyMatch(predicate);
	}

	public void failAllRequests() {
		// Reports each queued request as INTERNAL_ERROR with FAILED state before clearing the
		// queue. currentRequest is not touched.
		for (PLRequest request : pLReqQueue) {
			request.notifyDone(ResultCode.INTERNAL_ERROR, ESLState.FAILED);
		}
		pLReqQueue.clear();
		waitForNextIds.clear();
	}

	public void dropAllRequestsForRoaming() {
		logger.debug("L44655 : {} Dropping all queued requests due to ESL going to roaming.", barcode);
		// Same as failAllRequests, but requests end with the roaming-dropped result and ROAMING
		// state.
		for (PLRequest request : pLReqQueue) {
			request.notifyDone(ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING, ESLState.ROAMING);
		}
		pLReqQueue.clear();
		waitForNextIds.clear();
	}

	@Override
	public ESLBatteryStateAccess setBatteryState(ESLBatteryState state) {
		if (shouldUpdateBatteryState(state)) {
			// The alert is raised only when the update is allowed, so a repeated LOW on a label
			// already marked LOW raises no new alert.
			if (state == ESLBatteryState.LOW) {
				svcs.getServerAlertService()
						.addOrRemoveAlert(
								new ServerAlert(AlertSeverity.WARNING, AlertName.EslLowBattery, true, "alert.message.esl.low.battery"));
			}
			entity.setBatteryState(state);
			dao.save(entity);
		}
		
		return this;
	}

	@Override
	public EslLowBatteryDateAccess setLowBatteryDate(Date lowBatteryDate) {
		entity.setLowBatteryDate(lowBatteryDate);
		dao.update(entity);
		return this;
	}

	public boolean shouldUpdateBatteryState(ESLBatteryState state) {
		ESLBatteryState oldState = getBatteryState();
		// Any new state replaces UNKNOWN or OK. Once the battery is in any other state, only OK
		// may replace it. Example: old LOW with new LOW gives false; old LOW with new OK gives
		// true.
		boolean update = false;
		if (oldState == ESLBatteryState.UNKNOWN || oldState == ESLBatteryState.OK) {
			update = true;
		} else if (state == ESLBatteryState.OK) {
			update = true;
		}
		return update;
	}

	@Override
	public ESLBatteryState getBatteryState() {
		return entity.getBatteryState();
	}

	@Override
	public Date getLowBatteryDate() {
		return entity.getLowBatteryDate();
	}

	@Override
	public Integer getAccessCode() {
		return entity.getAccessCode();
	}

	@Override
	public short getAccessCodeShort() {
		return entity.getAccessCodeForTransmission();
	}

	@Override
	public ESLState getState() {
		return entity.getPlState();
	}

	@Override
	public ESLState getLastState() {
		return entity.getLastPlState();
	}

	@Override
	public void updateState(Connection conn, ESLState state, boolean ack) {
		// The state is saved through the caller's connection and then stored again with the ack
		// flag. Entering WAITING_FOR_UPDATE also calls dao.deleteByBarcode for this label.
		entity.setPlState(state);
		dao.saveWithConnection(conn, entity);
		dao.storeWithFlag(conn, entity, ack);
		if (state == ESLState.WAITING_FOR_UPDATE) {
			dao.deleteByBarcode(barcode);
		}
	}

	@Override
	public void setState(ESLState state) {
		// Changes only the in-memory entity; updateState is the variant that persists.
		entity.setPlState(state);
	}

	public boolean hasFeature3(EslFeature feature) {
		return svcs.getDevCap().hasFeature(feature, barcode);
	}

	public Set<PricerLabelProperty> getHistoryEslProperties() {
		return entity.getHistoryEslProperties();
	}

	public String getGeoLocation() {
		// Precedence is IR location, then manual location, then BLE location; the method returns
		// null when none is set.
		String geoLocation = entity.getCurrentEslProperties().get(SystemDefinedItemProperty.GEO_LOCATION_IR.getName());
		if (geoLocation != null) {
			return geoLocation;
		}

		geoLocation = entity.getCurrentEslProperties().get(SystemDefinedItemProperty.GEO_LOCATION_MANUAL.getName());
		if (geoLocation != null) {
			return geoLocation;
		}

		geoLocation = entity.getCurrentEslProperties().get(SystemDefinedItemProperty.GEO_LOCATION_BLE.getName());
		if (geoLocation != null) {
			return geoLocation;
		}

		return null;
	}
	
	public String getPlLocation() {
		return entity.getCurrentEslProperties().get(SystemDefinedItemProperty.PL_LOCATION.getName());
	}

	public boolean hasWaitForNextIds() {
		return !waitForNextIds.isEmpty();
	}

	@Override
	public void addWaitForNextId(Long id) {
		// A null id is rejected with IllegalArgumentException; any non-null id is added, and
		// duplicates collapse in the set.
		if (id == null) {
			logger.debug("L44542 : {} Trying to null, not a valid id.", barcode);
			throw new IllegalArgumentException("Trying to set wait for next command when one is already set.");
		}

		logger.debug("L44548 : {} PLRequest with id: {} requests to be run as next.", barcode, id);
		waitForNextIds.add(id);
	}

	public void removeWaitForNextId(Long id) {
		logger.debug("L44602 : {} PLRequest with id: {} requests to be removed from next.", barcode, id);
		waitForNextIds.remove(id);
	}

	public boolean isWaitForNextId(Long id) {
		return waitForNextIds.contains(id);
	}

	/**
	 * Diagnostic information for this instance.
	 * 
	 * @return returns a DiagnosticsInfoPricerLabel instance; never returns null.
	 */
	public DiagnosticsInfoPricerLabel getDiagnosticsInfo() {
		// Any RuntimeException while collecting turns into a diagnostics object carrying the stack
		// trace, so the caller never gets null.
		try {
			DiagnosticsInfoPricerLabel retval = new DiagnosticsInfoPricerLabel(
					currentRequest != null ? currentRequest.getDiagnosticsInfo() : null, entity.getPlid(),
					entity.getPlState(), entity.getLastPlState(), entity.getPlType(), entity.getLastOverlayData(),
					entity.getBarcode().getBarcode(), entity.getBatteryState(), entity.getPreloaded(),
					entity.getLastTrxList(), entity.getAccessCode(), entity.isAccessCodeReleased(),
					entity.getServerAccessCode(), entity.getKeycodeStatus(), entity.getCurrentEslProperties());

			// Adds the diagnostics of every queued request, in queue order, after the current
			// request's.
			pLReqQueue.forEach(r -> retval.addOnQueueRequest(r.getDiagnosticsInfo()));

			return retval;
		} catch (RuntimeException ex) {
			// Catch runtime exceptions so a diagnostics dump call always completes.
			return new DiagnosticsInfoPricerLabel(ExceptionUtils.getFullStackTrace(ex));
		}
	}

	public PricerLabel setPreloaded(boolean isPreloaded) {
		entity.setPreloaded(isPreloaded);
		dao.persist(entity);
		return this;
	}

	public boolean isPreloaded() {
		return entity.getPreloaded();
	}

	public CommandState executeRequest(PLRequest request) throws DoneProcessNextException {
		try {
			// A null command means this ESL type has no command for the request type, so the
			// caller moves on to the next request.
			Command command = CommandFactory.create(barcode, request.getRequestType(), this, request, svcs);
			if (command == null) {
				logger.debug("L44666 : {} PLRequestType {} not supported for this ESL type. Processing next.",
						getBarcode(), request.getRequestType());
				return CommandState.DONE_PROCESS_NEXT; // unsupported type, doesn't interact with command level.
			}
			// initialize must run before execute, since both receive the same request.
			command.initialize(request);
			CommandState returnCode = command.execute(request);
			AutoTestLogHelper.logRequest(request, command, returnCode);
			return returnCode;
		} catch (ESLFailStateException | TransmissionRequestAddException e) {
			// Both caught exception types end in FAILED. The warning is skipped only when the
			// exception implements DoNotReportFurtherErrors and asks for suppression.
			// DoneProcessNextException is not caught and reaches the caller.
			boolean notifyError = true;
			if (e instanceof DoNotReportFurtherErrors) {
				notifyError = !((DoNotReportFurtherErrors) e).doNotReportFurtherErrors();
			}

			if (notifyError) {
				logger.warn("L65536 : Exception generated while executing request in command: "
						+ request.getRequestType() + " for esl: " + barcode + " message: " + e.getMessage(), e);
			}
			return CommandState.FAILED;
		}
	}

	public CommandState processResponse(PLFTResponse response) throws DoneProcessNextException {
		try {
			// A response with no PLFT request cannot be matched to a command and is treated as a
			// failure.
			if (response.getPlftRequest() == null) {
				logger.debug("D44049 : No TransmissionRequest found for this Response At PL Level : "
						+ barcode
						+ ". Internal error. Command Failure. Failing ESL.");
				return CommandState.FAILED;
			}

			Command command = CommandFactory.create(barcode, response.getRequest().getRequestType(), this, response.getRequest(), svcs);
			if (command == null) {
				logger.debug("L44669 : {} PLRequestType {} not supported for this ESL type. Processing next.",
						getBarcode(), response.getRequest().getRequestType());
				return CommandState.DONE_PROCESS_NEXT; // unsupported type, doesn't interact with command level.
			}

			// A display command answering anything other than an UPDATE clears the preloaded flag,
			// which persists the entity.
			if (!response.getPlftRequest().hasRequestType(PLRequestType.UPDATE) && command instanceof DisplayCommandDM) {
				setPreloaded(false);
			}

			logger.debug("L66070 : {} Command created, type: {}, response processing starting", getBarcode(),
					response.getRequest().getRequestType());
			// The last acknowledged protocol is recorded only for non-roaming, non-broadcast
			// labels whose default driver is not a poster display. The broadcast check comes first
			// because broadcast labels have null device capabilities.
			if (!response.isRoaming() && !barcode.isBroadcastESL()) {
				if (this.getDeviceCapabilities().getDefaultDriver().getDisplayType() != EslDisplayType.POSTER) {
					svcs.getPricerLabelPersistentPropertiesService()
							.updateLastAckedProtocol(barcode, response.getPlftRequest().getProtocol());
				}
			}

			CommandState returnCode = command.handleResponse(response);
			AutoTestLogHelper.logResponse(response, command, returnCode);
			return returnCode;
		} catch (ESLFailStateException | TransmissionRequestAddException e) {
			logger.warn("L65538 : Exception generated while executing response in command: {} for esl: {} message: {}",
					response.getRequest().getRequestType(),
					barcode,
					e.getMessage(),
					e);
			return CommandState.FAILED;
		}
	}

	public void updateEslProperties(List<PropertyValue> propertyValues) {
		ItemPropertyServiceInternal propertyService = PricerApplicationContextHolder
				.getBean(ItemPropertyServiceInternal.class);
		Map<String, String> eslProperties = propertyService
				.filterEslProperties(propertyValues);
		// The entity is touched only when at least one incoming value passes the ESL property
		// filter.
		if (!eslProperties.isEmpty()) {
			entity.updateCurrentEslProperties(eslProperties, propertyService);
			Map<String, String> props = entity.getCurrentEslProperties();
			// Entries of the map from getCurrentEslProperties whose key is not named by any
			// incoming value are removed before the map goes to putProperties. Example: current
			// keys {A, B} with incoming values named {A} leave only A.
			props.entrySet()
					.removeIf(p -> propertyValues.stream().noneMatch(pv -> pv.getId().getName().equals(p.getKey())));
			dao.putProperties(entity.getBarcode(), props);
		}

		// All incoming values are saved here, whether or not any passed the ESL filter.
		PLDBManager.getInstance().savePlProperties(entity.getBarcode(), propertyValues);
	}

	public void updateItemProperties(ValidItemId itemId, List<PropertyValue> propertyValues) {
		PLDBManager.getInstance().saveLinkProperties(entity.getBarcode(), itemId, propertyValues);
	}

	public void setKeycodeStatus(Connection conn, byte keycodeStatus) {
		entity.setKeycodeStatus(keycodeStatus);
		// Without a connection the entity is merged through the dao; with one, it is stored on
		// that connection.
		if (conn == null) {
			dao.merge(entity);
		} else {
			dao.store(conn, entity);
		}
	}

	public PricerLabel setAccessCode(int newAccessCode) {
		entity.setAccessCode(newAccessCode);
		dao.attach(entity);
		return this;
	}

	/**
	 * Returns the sequence number for the next IR-key frame and advances it.
	 */
	public byte getSequenceNumber() {
		// Post-increment returns the current value and then advances it, so the first call returns
		// 0 and the next returns 1.
		return sequenceNumber++;
	}

	public byte getKeycodeStatus() {
		return entity.getKeycodeStatus();
	}

	public void setLastOverlayData(String overlayData) {
		entity.setLastOverlayData(overlayData);
		dao.insert(entity);
	}

	public String getLastOverlayData() {
		return entity.getLastOverlayData();
	}

	public TrxGroup getHomeTrxGroup() {
		String homeTrxList = null;
		try {
			// An encoding failure is logged and leaves homeTrxList null, so the method returns
			// null, just as it does for an empty stored list.
			homeTrxList = ConversionUtil.restoreString(entity.getHomeTrxList());
		} catch (UnsupportedEncodingException e) {
			logger.error("L45879 : Unsupported encoding", e);
		}
		if (homeTrxList == null || homeTrxList.isEmpty())
			return null;
		return TrxGroup.parseLatestSingle(homeTrxList);
	}

	public void saveResponseList(QueryExecutor qe, ResponseInfoList responseInfoList, boolean writeDB) {
		// Nothing is stored for a null or empty list. Otherwise the text is kept on the entity in
		// converted form, passed to PLDBManager with writeDB, and given to the transmission time
		// counter.
		if (responseInfoList != null && responseInfoList.size() > 0) {
			String homeTrxList = responseInfoList.toString();
			try {
				entity.setHomeTrxList(ConversionUtil.convertString(homeTrxList));
			} catch (UnsupportedEncodingException e) {
				logger.error("L46293 : Unsupported encoding", e);
			}
			PLDBManager.getInstance().updateHomeTrxList(homeTrxList, writeDB, getBarcode().getPLId(), qe);
			svcs.getTransmissionTimeCounterService().updateTransmissionTime(barcode, homeTrxList);
		}
	}

	public void saveResponses(QueryExecutor qe, Collection<ResponseInfoList> resp) {
		// Unlike saveResponseList, this always passes true for writing and runs even for an empty
		// collection.
		String homeTrxList = ResponseInfoList.toHomeTrxList(resp);
		try {
			entity.setHomeTrxList(ConversionUtil.convertString(homeTrxList));
		} catch (UnsupportedEncodingException e) {
			logger.error("L46294 : Unsupported encoding", e);
		}
		PLDBManager.getInstance().updateHomeTrxList(homeTrxList, true, getBarcode().getPLId(), qe);
		svcs.getTransmissionTimeCounterService().updateTransmissionTime(barcode, homeTrxList);
	}

	public void updateHomeTrxList(Collection<ResponseInfoList> resp) {
		String homeTrxList = ResponseInfoList.toHomeTrxList(resp);
		try {
			entity.setHomeTrxList(ConversionUtil.convertString(homeTrxList));
		} catch (UnsupportedEncodingException e) {
			logger.error("L45882 : Unsupported encoding", e);
		}
		// Also clears the full-sweep flag before the entity is passed to dao.remove and the
		// transmission time counter is updated.
		entity.setFullSweepRequired(false);
		dao.remove(entity);
		svcs.getTransmissionTimeCounterService().updateTransmissionTime(barcode, homeTrxList);
	}

	public String getHomeTrxList() {
		return entity.getHomeTrxList();
	}
}
