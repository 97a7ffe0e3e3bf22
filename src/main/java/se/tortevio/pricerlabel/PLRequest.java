/*
 * Represents one request addressed to a single label barcode or to the broadcast barcode. It
 * carries the request type, a priority, per-class command data, a protocol list and completion
 * callbacks, which the queue, waiters and life-cycle code read and update. The protocol list is
 * computed lazily on first access unless the broadcast constructor filled it. useFallbackProtocol
 * drops the head of that list, so later lookups see the fallback. setPriority can only raise
 * priority, and a raise blocks setPriorityUnlessRaised until forcePriority clears it. Completion
 * goes through notifyDone, which runs the life-cycle callbacks and then the one-shot done
 * callbacks.
 */
package se.tortevio.pricerlabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLRequest;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.backoffice.BackOfficePlLifeCycleCallbacksFactory;
import se.tortevio.esl.driver.UnknownDeviceType;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.protocol.IrProtocolService;
import se.tortevio.item.ItemDelayedJob;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.roam.RoamStage;
import se.tortevio.pricerlabel.exception.NoFallbackProtocolException;
import se.tortevio.pricerlabel.request.InitalTaskPLRequest;
import se.tortevio.pricerlabel.request.PLRequestTypeData;
import se.tortevio.pricerlabel.request.PLRequestTypeDataAccess;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;
import se.tortevio.pricerlabel.request.PriorityChangeRequester;
import se.tortevio.pricerlabel.request.PriorityOwner;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;
import se.tortevio.serverapi.ec.ConfigId;

public class PLRequest extends PriorityChangeDecider implements PLGeneratorRequest, PriorityOwner, PriorityChangeRequester {

	private static final Logger LOGGER = LogManager.getLogger(PLRequest.class);

	/**
	 * Free-form label that is only copied into diagnostics; no decision here reads it.
	 */
	private String name = null;

	/**
	 * Atomic so a cancel set on one thread is seen by another without locking.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
	private PLRequestType requestType;
	private ConfigId configId;
	private final ValidESLBarcode barcode;
	private RoamStage roamStage;

	/**
	 * Volatile for the double-checked lazy initialisation in getProtocols; null until first
	 * computed, except when the broadcast constructor fills it.
	 */
	private volatile List<ProtocolSpecification> protocols;
	private final Object protocolsLock = new Object();

	private InitalTaskPLRequest initialTask;
	private final long requestId;

	/**
	 * Shared by all instances and starting at 1, so each request in the process gets a distinct,
	 * increasing id.
	 */
	private static final AtomicLong requestIdCounter = new AtomicLong(1L);

	private boolean transmitted = false;

	/**
	 * One entry per class key; a plain HashMap with no synchronisation, so callers must not touch
	 * it from several threads at once.
	 */
	private final Map<Class, PLRequestTypeData> commandData = new HashMap<Class, PLRequestTypeData>();

	private boolean waitingForNextId = false;
	private PLLifeCycleCallbacks lifeCycleCallbacks;
	/**
	 * Cleared after notifyDone runs them, so each registered callback fires at most once.
	 */
	private List<PLLifeCycleDoneCallback> doneCallbacks = new ArrayList<PLLifeCycleDoneCallback>();

	private TransmissionPriority priority;
	/**
	 * Set only by setPriority and cleared only by forcePriority; while true,
	 * setPriorityUnlessRaised and handleInfoView leave the priority alone.
	 */
	private boolean priorityRaised = false;

	private ItemDelayedJob.ItemDelayedUpdater itemUpdater = null;
	/**
	 * Counts outstanding broadcast responses; onBroadcastResponse runs itemUpdater when it reaches
	 * exactly zero.
	 */
	private final AtomicInteger broadcastRemaining = new AtomicInteger(0);
	private final Object broadcastLock = new Object();

	private final List<PLRequestPostTransmissionJob> postTransmissionJobs = new ArrayList<PLRequestPostTransmissionJob>();

	private TrxGroup trxGroup;

	/**
	 * Same as the private constructor with the arguments reordered; protocols stay null and are
	 * computed on first use.
	 */
	public PLRequest(PLRequestType requestType, ValidESLBarcode item, TransmissionPriority priority) {
		this(item, requestType, priority);
	}

	public void addDoneCallback(PLLifeCycleDoneCallback callback) {
		doneCallbacks.add(callback);
	}

	@Deprecated
	public <T> T getCommandData(Class<T> key) {
		// Unlike findCommandData, a missing key throws rather than returning empty; the entry
		// stays in the map.
		PLRequestTypeData found = commandData.get(key);
		if (found == null) {
			throw new IllegalStateException("No data! ");
		}

		return (T) found;
	}

	/**
	 * Return command data and keep it for later access.
	 *
	 * @param key
	 * @return Optional (!!) data
	 */
	public <T> Optional<T> findCommandData(Class<T> key) {
		PLRequestTypeData found = commandData.get(key);
		return Optional.ofNullable((T) found);
	}

	@Deprecated
	public <T> T removeCommandData(Class<T> key) {
		// Removes the entry and throws when none was stored; takeCommandData returns empty
		// instead.
		PLRequestTypeData found = commandData.remove(key);
		if (found == null) {
			throw new IllegalStateException("No data! ");
		}

		return (T) found;
	}

	public <T> Optional<T> takeCommandData(Class<T> key) {
		PLRequestTypeData found = commandData.remove(key);
		return Optional.ofNullable((T) found);
	}

	/**
	 * Take command data from request.  If no data found, supplied value is returned instead.
	 *
	 * @param key
	 * @param valueIfAbsent
	 * @return
	 */
	public <T extends PLRequestTypeDataAccess<S>, S> S getCommandDataOrDefault(Class<T> key, S valueIfAbsent) {
		// The hasCommandData check keeps removeCommandData from throwing. The entry is removed, so
		// a second call with the same key returns valueIfAbsent.
		if (!hasCommandData(key)) {
			return valueIfAbsent;
		}

		T found = removeCommandData(key);
		return found.getValue();
	}

	public boolean hasCommandData(Class key) {
		// Null values are rejected by putCommandData, so a non-null get is the same as the key
		// being present.
		return commandData.get(key) != null;
	}

	public boolean discardCommandData(Class key) {
		// Returns whether an entry was removed; an absent key leaves the map as it was and gives
		// false.
		PLRequestTypeData removed = commandData.remove(key);

		return removed != null;
	}

	public void addCommandData(PLRequestTypeData data) {
		// Keys by the runtime class, so data of subclass Sub stored this way is found with
		// Sub.class but not with its supertype's class.
		putCommandData(data.getClass(), data);
	}

	public void putCommandData(Class<?> key, PLRequestTypeData data) {
		if (data == null) {
			throw new IllegalArgumentException("Null not allowed!");
		}
		// A key can hold one value only; a second put for the same key throws rather than
		// overwriting.
		if (hasCommandData(key)) {
			throw new IllegalArgumentException("Type already exists as command data.");
		}

		commandData.put(key, data);
		// process runs after the entry is stored, so it can already see the data on this request;
		// if process throws, the entry stays.
		data.process(this);
	}

	@Override
	public void setPriority(TransmissionPriority newPriority) {
		// TransmissionPriority is an enum that the queue drains in declaration order, so a smaller
		// compareTo means an earlier constant, which is served first. An equal or later value is
		// ignored.
		if (newPriority.compareTo(priority) < 0) { // newPriority is "smaller" than priority, hence higher prio
			priority = newPriority;
			priorityRaised = true;
		}
	}

	/**
	 * Used for default adjustments that must not undo an earlier raise through setPriority.
	 */
	public void setPriorityUnlessRaised(TransmissionPriority newPriority) {
		if (!priorityRaised) {
			priority = newPriority;
		}
	}

	/**
	 * Clears the raise flag, so later setPriorityUnlessRaised calls take effect again.
	 */
	public void forcePriority(TransmissionPriority newPriority) {
		priorityRaised = false;
		priority = newPriority;
	}

	public void handleInfoView() {
		if (priorityRaised) {
			LOGGER.debug("L44349 : {} Prio adjustment for info page requested, but PLRequestr has ealier had its priority raised, ignoring adjustment.", getBarcode());
			return;
		}
		if (priority == TransmissionPriority.InfoPage) {
			return;
		}
		// A current priority later in the enum than InfoPage is kept. The assignment below runs
		// only when the current priority is earlier than InfoPage, and it leaves priorityRaised
		// unset.
		if (priority.compareTo(TransmissionPriority.InfoPage) > 0) {
			LOGGER.debug("L44350 : {} Prio adjustment for info page requested, current prio {} lower than info, ignoring adjustment.", getBarcode(), priority);
			return;
		}

		priority = TransmissionPriority.InfoPage;
	}

	public boolean hasDriver() {
		// Any driver result counts as true; only an UnknownDeviceType from the lookup gives false.
		try {
			getEslDriverType();
			return true;
		} catch (UnknownDeviceType e) {
			return false;
		}
	}
	
	public EslDriverType getEslDriverType() {
		return PricerApplicationContextHolder.getBean(DeviceCapabilityReaderInternal.class).getExtendedDriver(barcode);
	}

	/**
	 * Checks the barcode passed in, not this request's own barcode field.
	 */
	public boolean hasFeature2(EslFeature eslFeature, ValidESLBarcode barcode) {
		return PricerApplicationContextHolder.getBean(DeviceCapabilityReaderInternal.class).hasFeature(eslFeature, barcode);
	}

	/**
	 * Builds a broadcast request and fills protocols eagerly, because computeProtocols rejects
	 * broadcast barcodes. DM gives the DMPL protocol, SEGMENT the default one, and any other
	 * display type an empty list.
	 */
	public PLRequest(PLRequestType requestType, TransmissionPriority priority, EslDisplayType type) {
		this(ValidESLBarcode.getBroadcastBarcode(), requestType, priority);
		protocols = new ArrayList<>();
		if (type == EslDisplayType.DM) {
			protocols.add(getDmplProtocol());
		} else if (type == EslDisplayType.SEGMENT) {
			protocols.add(getDefaultProtocol());
		}

	}

	private PLRequest(ValidESLBarcode barcode, PLRequestType requestType, TransmissionPriority newPriority) {
		super();
		this.barcode = barcode;

		// getAndIncrement is atomic, so concurrent constructors never share an id.
		requestId = requestIdCounter.getAndIncrement();

		this.requestType = requestType;

		// The suppliers defer building the log arguments until debug output is enabled.
		LOGGER.debug("L67165 : {} Creating PLRequest, id: {}, Type: {}", () -> barcode, () -> requestId, () -> requestType);

		this.priority = newPriority;
	}

	@Override
	public String toString() {
		return "PLRequest [id=" + requestId + ", requestType=" + requestType + ", barcode=" + barcode + "]";
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled.set(cancelled);
	}

	public boolean isCancelled() {
		return cancelled.get();
	}

	/**
	 * Double-checked locking: the volatile read skips the lock once the list exists, and the
	 * second null check inside the lock stops two threads from both computing it.
	 */
	public List<ProtocolSpecification> getProtocols() {
		if (protocols == null) {
			synchronized (protocolsLock) {
				if (protocols == null) {
					protocols = computeProtocols();
				}
			}
		}
		return protocols;
	}

	static public ProtocolSpecification getDmplProtocol() {
		return ProtocolSpecification.PP4C_DMPL;
	}

	static public ProtocolSpecification getDefaultProtocol() {
		return ProtocolSpecification.PP4C_Default;
	}

	private List<ProtocolSpecification> computeProtocols() {
		ProtocolSpecification primary = null;
		ProtocolSpecification fallback = null;
		List<ProtocolSpecification> computedProtocols;
		computedProtocols = new ArrayList<>();

		// Broadcast requests must come from the display-type constructor, which sets protocols
		// before any call reaches here.
		if (getBarcode().isBroadcastESL()) {
			LOGGER.error("L65578 : Internal error: Broadcast protocol should be setup in constructor");
			throw new IllegalArgumentException("Internal error: Broadcast protocol should be setup in constructor");

		} else if (getEslDriverType().hasFeature(EslFeature.POSTER, barcode)) {
			// No protocols for posters, return empty list.
			return computedProtocols;
		} else {
			ProtocolSpecification protocol = PricerApplicationContextHolder.getBean(IrProtocolService.class).getProtocolSpecification(barcode);

			// Mapping happens before the fallback lookup, so the fallback belongs to the mapped
			// PP4C protocol.
			if (isFlashLedRealTime()) {
				// Map protocol to corresponding PP4C variant
				protocol = mapToPp4cProtocol(protocol);
			}

			if (protocol != null) {
				fallback = protocol.getFallback();
			}
			primary = protocol;
		}

		// A null here means the protocol service returned no protocol for the barcode; the error
		// is raised rather than returning an empty list.
		if (primary == null) {
			LOGGER.error("L65583 : No protocol specified for barcode: " + getBarcode());
			throw new PricerRuntimeException("No protocol specified  for barcode: " + getBarcode());
		}

		if (fallback == null) {
			computedProtocols.add(primary);
			return computedProtocols;
		}
		if (getRequestType().isRoamingRelated()) {

			// Roaming-related requests use the fallback protocol only.
			computedProtocols.add(fallback);
			return computedProtocols;
		}

		// Primary first, fallback second
		computedProtocols.add(primary);
		// For example, primary P with fallback F on a non-roaming request gives [P, F]; a
		// roaming-related request would get [F] only.
		computedProtocols.add(fallback);

		return computedProtocols;

	}

	private ProtocolSpecification mapToPp4cProtocol(ProtocolSpecification protocol) {
		// Only the three PP16A variants change; every other protocol is returned unchanged.
		switch (protocol) {
			case PP16A_DMPL:
				return ProtocolSpecification.PP4C_DMPL;
			case PP16A_DMPL_Warp:
				return ProtocolSpecification.PP4C_Default_Warp;
			case PP16A_Default:
				return ProtocolSpecification.PP4C_Default;
			default:
				return protocol;
		}
	}

	public boolean isPreload() {
		return isOfType(PLRequestType.PRELOAD) || isOfType(PLRequestType.FORCED_PRELOAD);
	}

	public void setItemUpdater(ItemDelayedJob.ItemDelayedUpdater updater) {
		synchronized (broadcastLock) {
			this.itemUpdater = updater;
		}
	}

	/**
	 * Must be set before responses arrive, since onBroadcastResponse compares the decremented
	 * count with zero.
	 */
	public void setBroadcastCount(int count) {
		LOGGER.debug("L67207 : Setting number of broadcast requests: {}.", count);
		broadcastRemaining.set(count);
	}

	public void onBroadcastResponse() {
		// Checks for exactly zero, so with a count of 3 the updater runs on the third response;
		// later responses take the count negative and run nothing.
		int remaining = broadcastRemaining.decrementAndGet();
		LOGGER.debug("L67208 : Decreasing number of broadcast responses remaining, to: {}.", remaining);
		synchronized (broadcastLock) {
			// The updater is run and then cleared under broadcastLock, so it executes at most
			// once. An updater set after the count has reached zero is never run.
			if (remaining == 0 && itemUpdater != null) {
				LOGGER.debug("L67209 : Initiating addressed set base page updater");
				itemUpdater.execute();
				itemUpdater = null;
			}
		}
	}

	public PLLifeCycleCallbacks getLifeCycleCallbacks() {
		// Created lazily through the factory; a value given to setLifeCycleCallbacks is used
		// instead.
		if (lifeCycleCallbacks == null) {
			lifeCycleCallbacks = PricerApplicationContextHolder.getBean(BackOfficePlLifeCycleCallbacksFactory.class).create(barcode);
		}
		// Fills in a missing barcode and request even on a supplied callbacks object, so the
		// callbacks always refer back to this request.
		if (lifeCycleCallbacks.getBarcode() == null) {
			lifeCycleCallbacks.setBarcode(barcode);
		}
		if (lifeCycleCallbacks.getPlRequest() == null) {
			lifeCycleCallbacks.setPlRequest(this);
		}
		return lifeCycleCallbacks;
	}

	public void notifyDone(ResultCode resultCode, ESLState eslState) {
		// The life-cycle callbacks run first, then each registered done callback. The done list is
		// cleared afterwards, so a second notifyDone does not repeat them.
		LOGGER.debug("L44555 : {} Calling all callbacks. {}", barcode, this);
		getLifeCycleCallbacks().callAllCallbacks(resultCode, eslState);
		doneCallbacks.forEach(cb -> cb.processingDone(this, eslState));
		doneCallbacks.clear();
	}

	@Override
	public PLRequest getRequest() {
		return this;
	}

	public void addPostTransmissionJob(PLRequestPostTransmissionJob job) {
		postTransmissionJobs.add(job);
	}

	public void runPostTransmissionJobs(CommonServices commonServices) {
		// Jobs run in the order they were added and the list is then cleared. If one job throws,
		// the later jobs are skipped and the list is not cleared.
		postTransmissionJobs.forEach(job -> job.execute(commonServices)); // NOPMD
		postTransmissionJobs.clear();
	}

	public void registerWaiter(PLRequestWaiterer waiterer) {
		// The per-barcode lock serialises this check-and-register step with other code that takes
		// the same lock for this barcode.
		final BarcodeLock barcodeLock = PricerApplicationContextHolder.getBean(PLLifeCycleService.class).getBarcodeLock();
		barcodeLock.lock(barcode);
		try {
			// While the label is roaming at the head of the queue, the request is not registered
			// and waitingForNextId stays false.
			if (waiterer.roamAtHeadOfQueue()) {
				LOGGER.debug("L44650 : {} Run as next command denied as esl is roaming.", barcode);
				return;
			}
			waitingForNextId = true;
			waiterer.addWaitForNextId(requestId);
		} finally {
			barcodeLock.unlock(barcode);
		}

	}

	public DiagnosticsInfoPLRequest getDiagnosticsInfo() {
		try {
			// Reads the protocols field directly, so diagnostics never trigger protocol
			// computation and show null if it has not run. A null trxGroup or initialTask appears
			// as an empty string.
			final DiagnosticsInfoPLRequest info = new DiagnosticsInfoPLRequest(name, cancelled.get(), requestType, trxGroup != null ? trxGroup.toKeyString() : "", configId, barcode, roamStage, protocols,
					System.identityHashCode(protocolsLock), initialTask != null ? initialTask.getClass().toString() : "", requestId, transmitted, waitingForNextId, priority, priorityRaised,
					broadcastRemaining.get(), System.identityHashCode(broadcastLock));
			commandData.forEach((c, d) -> info.addCommandData(c.toString(), d.toString()));
			return info;
		} catch (RuntimeException e) {
			// Any runtime failure while collecting the data is reported as a diagnostics entry
			// holding the full stack trace.
			return new DiagnosticsInfoPLRequest(ExceptionUtils.getFullStackTrace(e));
		}
	}

	public boolean isOfType(PLRequestType requesttype) {
		return requestType == requesttype;
	}

	public ProtocolSpecification getPrimaryProtocol() {
		// Throws IndexOutOfBoundsException when the list is empty, as it is for posters or for a
		// broadcast request whose display type is neither DM nor SEGMENT.
		return this.getProtocols().get(0);
	}

	public boolean hasFallbackProtocol() {
		return getProtocols().size() > 1;
	}

	public ProtocolSpecification useFallbackProtocol() throws NoFallbackProtocolException {
		List<ProtocolSpecification> protocols = getProtocols();

		// Needs at least two entries, so the remaining list is never left empty.
		if (protocols.size() <= 1) {
			throw new NoFallbackProtocolException("No Fallback protocol");
		}

		// Changes the shared cached list: [P, F] becomes [F] and F is returned, after which
		// hasFallbackProtocol gives false.
		protocols.remove(0);
		return protocols.get(0);

	}

	public void assignBackOfficeGroup() {
		LinkDepartment backOffice = PricerApplicationContextHolder.getBean(LinkDepartmentService.class).getBackOffice();
		// The group is left unchanged when there is no back office or it is not defined.
		if (backOffice != null && backOffice.isDefined()) {
			setTrxGroup(TrxGroup.fromDepartment(backOffice));
		}
	}

	public boolean isFlashLedRealTime() {
		// Checked by computeProtocols, so the type and priority must be set before protocols are
		// first computed for this to change the chosen protocol.
		return requestType == PLRequestType.FLASH_LED && priority.isRealTime();
	}

	/****************************************Getters and setters , simple POJO methods below **************************************************************************/

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PLRequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(PLRequestType requestType) {
		this.requestType = requestType;
	}

	public ConfigId getConfigId() {
		return configId;
	}

	public void setConfigId(ConfigId configId) {
		this.configId = configId;
	}

	@Override
	public ValidESLBarcode getBarcode() {
		return barcode;
	}

	public RoamStage getRoamStage() {
		return roamStage;
	}

	public void setRoamStage(RoamStage roamStage) {
		this.roamStage = roamStage;
	}

	public InitalTaskPLRequest getInitialTask() {
		return initialTask;
	}

	public void setInitialTask(InitalTaskPLRequest initialTask) {
		this.initialTask = initialTask;
	}

	public long getRequestId() {
		return requestId;
	}

	public boolean isTransmitted() {
		return transmitted;
	}

	public void setTransmitted(boolean transmitted) {
		this.transmitted = transmitted;
	}

	public boolean isWaitingForNextId() {
		return waitingForNextId;
	}

	public void setLifeCycleCallbacks(PLLifeCycleCallbacks lifeCycleCallbacks) {
		this.lifeCycleCallbacks = lifeCycleCallbacks;
	}

	@Override
	public TransmissionPriority getPriority() {
		return priority;
	}

	public TrxGroup getTrxGroup() {
		return trxGroup;
	}

	public void setTrxGroup(TrxGroup trxGroup) {
		this.trxGroup = trxGroup;
	}

}
