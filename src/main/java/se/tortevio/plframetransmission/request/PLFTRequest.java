/*
 * Wraps a PLRequest for frame transmission, tracking its timing, state, retransmission count and
 * its attachment to a scheduler and a conduit. Data generation is deferred: armForPreparation sets
 * a pending flag, and the next getData call runs the data's generateData once, so setData must be
 * called before either. register attaches the request to a scheduler and a conduit; unregister
 * detaches it, removes it from the conduit and hands it back to the scheduler. Timeout, NACK and
 * failure responses are built here and passed to the transmission service, except that roaming
 * timeouts and NACKs go to the roam arbitrator. Ordering and equality rest on a unique id from a
 * shared counter, with ordering first by priority.
 */
package se.tortevio.plframetransmission.request;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTime;
import se.tortevio.esl.predicate.PredicateExecute;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.protocol.IrProtocolService;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataImpl;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;
import se.tortevio.plframetransmission.scheduling.TransmissionScheduler;
import se.tortevio.pricerlabel.NextTransmitTimeServiceImpl;
import se.tortevio.pricerlabel.PLGeneratorRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;
import se.tortevio.pricerlabel.request.PriorityChangeRequester;

public class PLFTRequest extends PriorityChangeDecider implements Cloneable, Comparable<PLFTRequest>, PLGeneratorRequest, PriorityChangeRequester {

	private static final Logger LOG = LogManager.getLogger(PLFTRequest.class);

	public static final int DEFAULT_VALUE = 0;
	/**
	 * Twenty minutes in milliseconds: 1000 * 60 * 20 = 1,200,000.
	 */
	public static final long TIMEOUT_MS = 1000 * 60 * 20;
	/**
	 * Unique per instance and taken from idCounter; equals, hashCode and the compareTo tie-break
	 * use only this value.
	 */
	protected final long requestId;

	protected long lastTransmitTime;
	/**
	 * Starts from NextTransmitTimeServiceImpl for the barcode and later becomes lastTransmitTime +
	 * transmitInterval, so the interval is in milliseconds like the times.
	 */
	protected long nextTransmitTime;
	protected int transmitInterval;

	/**
	 * Volatile so that getState can read it without locking; setState and executeIfState take
	 * stateLock around it.
	 */
	protected volatile PLFTRequestState state;

	/** Mutex protecting the state field.*/
	private ReentrantLock stateLock = new ReentrantLock();

	private PLRequest plRequest;
	/**
	 * Read by the data generator helper, which keeps its generator after generating while this is
	 * set.
	 */
	private boolean flagged;

	private final TransmissionRequestServiceInternal transmissionService;
	private PLFTRequestData data;
	private TransmissionConduit conduit;
	private final ViewInfo viewInfo;

	/** Set when armed for preparation; data is generated on the next fetch.*/
	private volatile AtomicBoolean preparePending = new AtomicBoolean(false);

	/**
	 * Shared by all instances, so ids start at 100 and rise by one for each constructed request.
	 */
	private static final AtomicLong idCounter = new AtomicLong(100);
	private TransmissionScheduler scheduler;
	private long scheduledTime;
	private TrxGroup trxGroup;
	/**
	 * Raised by incrementRetransmitCount and read by canRetransmit and armForPreparation to limit
	 * resends and to skip re-arming.
	 */
	private AtomicInteger retransmitCount = new AtomicInteger(0);
	/**
	 * Guards the conduit and scheduler pair, which register writes and unregister reads and
	 * clears.
	 */
	private final Object conduitLock = new Object();

	public void incrementRetransmitCount() {
		retransmitCount.incrementAndGet();
	}

	public boolean canRetransmit() {
		// Broadcast labels and search or roaming requests never retransmit, whatever the count.
		if (getBarcode().isBroadcastESL() || plRequest.getRequestType().isSearchOrRoaming()) {
			return false;
		}

		IrProtocolService bean = PricerApplicationContextHolder.getBean(IrProtocolService.class);
		// The count minus one is checked against the protocol's limit. With a limit of 2, counts 1
		// and 2 give 0 and 1 and allow a retry, while a count of 3 gives 2 and stops.
		return (retransmitCount.get() - 1) < bean.getRetransmissions(plRequest.getPrimaryProtocol());
	}

	public PLFTRequest(PLRequest plRequest, ViewInfo viewInfo, TrxGroup trxGroup, int interval) {
		this.state = PLFTRequestState.READY;

		// The check comes before the id is taken, so a rejected construction does not use up an
		// id.
		if (plRequest == null) {
			throw new IllegalArgumentException("Illegal argument, plRequest not allowed to be null");
		}

		this.requestId = idCounter.getAndIncrement();
		this.plRequest = plRequest;
		this.transmitInterval = interval;
		this.nextTransmitTime = NextTransmitTimeServiceImpl.getInstance().getNextTransmitTime(plRequest.getBarcode());
		this.trxGroup = trxGroup;
		this.viewInfo = viewInfo;
		this.transmissionService = PricerApplicationContextHolder.getBean(TransmissionRequestServiceInternal.class);

		/** Register as an observer so we can detect changes to priority.*/
		plRequest.setNext(this);
	}

	public PLFTRequestData getData() {
		// Retrieve the data object and generate data if armed.
		if (data == null) {
			LOG.debug("L65562 : Internal error, no data supplied, cannot be fetched.");
			throw new IllegalStateException("Internal error, no data supplied, cannot be fetched.");
		}

		// check if prepare is awaiting
		if (preparePending.compareAndSet(true, false)) {
			// compareAndSet cleared the flag in the same step, so among concurrent callers only
			// one runs generateData for each arming.
			LOG.debug("L65987 : {} PLFTRequest preparing for transmission.", getRequest().getBarcode());
			data.generateData();

			// sanity check
			if (data.getPlftRequest() != this) {
				// The data must point back to this request; if it does not, it belongs to another
				// request and is refused.
				LOG.debug("L44559 : Internal error, reference loop out of sync, plftrequest -> data -> getplftreq does not refer to same plftrequest.!");
				throw new PricerRuntimeException("Internal error, reference loop out of sync!");
			}
		}

		return data;
	}

	public PLFTDataGenerator getDataGenerator() {
		// Unlike getData, this call ends in NullPointerException when no data object is set, and
		// it runs no pending preparation.
		return this.data.getDataGenerator();
	}

	public PLRequestType getRequestType() {
		return plRequest.getRequestType();
	}

	public boolean hasRequestType(PLRequestType requestType) {
		return plRequest.isOfType(requestType);
	}

	public ValidESLBarcode getBarcode() {
		return plRequest.getBarcode();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isAfterNextTransmitTime(long currentTime) {
		// Strictly greater, so at exactly nextTransmitTime the request is not yet counted as past
		// it.
		return (currentTime > nextTransmitTime);
	}

	public void unregister() {
		TransmissionConduit conduit;
		TransmissionScheduler scheduler;
		// Both fields are read and cleared under the lock, so when calls race, only one sees a
		// conduit and performs the removal.
		synchronized (conduitLock) {
			conduit = this.conduit;
			scheduler = this.scheduler;
			this.conduit = null;
			this.scheduler = null;
		}

		// Reached on a repeated call, or when register was never called.
		if (conduit == null) {
			LOG.trace(
					"L26389 : {} PLFTRequest id: {} Already removed (Not registered with a Conduit, eg not scheduled for transmission). Happens when unregistering an ESL from roaming if the label is only scheduled and not actually transmitted to or similar.",
					getBarcode(), getId());
			return;
		}

		conduit.removeRequest(this);
		LOG.debug("L44378 : {} Removed from conduit, requesting recalc.", getBarcode());
		// After removal from the conduit, the scheduler is asked to recalculate; addRequest keeps
		// no reference to the request.
		scheduler.addRequest(this);

		LOG.debug("L67491 : {} PLFTRequest id: {} unregistered from transmission layer.", getBarcode(), getId());
	}

	public void register(TransmissionScheduler scheduler, TransmissionConduit conduit) {
		if (scheduler == null || conduit == null) {
			throw new IllegalArgumentException("Transmission layer connection cannot be null.");
		}

		// Because both fields are set under conduitLock, unregister never observes one without the
		// other.
		synchronized (conduitLock) {
			this.scheduler = scheduler;
			this.conduit = conduit;
		}
	}

	public void armForPreparation() {
		// A count above 1 returns without arming, so no new data generation is requested during
		// retransmission; counts 0 and 1 still arm.
		if (retransmitCount.get() > 1) {
			LOG.debug("L44234 : {} Not arming, in retransmission mode.", getBarcode());
			return;
		}

		// Failing here reports a missing data object at arming time rather than at the later
		// getData call.
		if (this.data == null) {
			LOG.debug("L65981 : Internal error, no data supplied, cannot be fetched.");
			throw new IllegalStateException("Internal error, no data supplied, cannot be fetched.");
		}

		LOG.debug("L65982 : {} PLFTRequest armed for transmission preparation.", getRequest().getBarcode());
		this.preparePending.set(true);
	}

	// This provide natural ordering according to what has highest priority for transmitting through the radio channel,
	// Not definition of priority levels!
	@Override
	public int compareTo(PLFTRequest o) {
		// The same object or the same id gives 0, which matches equals.
		if (this == o || this.requestId == o.requestId) {
			return 0;
		}

		// Primary sort on priority, request id second sort.
		if (this.plRequest.getPriority() == o.plRequest.getPriority()) {
			// Equal priorities fall back to the id, so the request created first sorts ahead, and
			// two distinct requests never compare as 0.
			return (this.getId() > o.getId()) ? 1 : -1;
		}
		else {
			// Different priorities use the priority type's own ordering.
			return this.plRequest.getPriority().compareTo(o.plRequest.getPriority());
		}
	}

	public void sendFailResponse() {
		// The response is marked as failed and, unlike sendNack and onTimeout, has no roaming
		// branch, so it always goes to onResponseReceived.
		TransmissionRequestServiceInternal transmissionservice = PricerApplicationContextHolder.getBean(TransmissionRequestServiceInternal.class);

		LOG.debug("L65977 : Sending fail response for request: {}", requestId);
		PLFTResponse response = new PLFTResponse(this);
		response.setFailed(true);
		response.setResponseData(new PLFTResponseDataImpl(response));
		transmissionservice.onResponseReceived(response);
	}

	public void sendNack() {
		LOG.debug("L44482 : {} NACK response sent.", getBarcode());
		if (hasRequestType(PLRequestType.ROAMING)) {
			try {
				// The arbitrator gets a null response, and only while the state is active as
				// tested under stateLock; in any other state nothing is sent.
				executeIfState(PLFTRequestState::isActive, () -> transmissionService.getRoamArbitrator().handleResponse(null, this));
			}
			catch (Exception ex) {
				// executeIfState declares Exception, so a failure from the arbitrator is rethrown
				// as an unchecked error.
				LOG.debug("L44413 : {} Should never happen", getBarcode());
				throw new PricerRuntimeException("Should never happen!");
			}
		}
		else {
			// Non-roaming requests send the response straight to the transmission service.
			PLFTResponse response = new PLFTResponse(true, this);
			response.setResponseData(new PLFTResponseDataImpl(response));
			transmissionService.onResponseReceived(response);
		}
	}

	public void onTimeout() {
		if (hasRequestType(PLRequestType.ROAMING)) {
			// Roaming timeouts go to the arbitrator only; no response is built and the transmit
			// times stay unchanged.
			transmissionService.getRoamArbitrator().onTimedOut(this);
			return;
		}

		LOG.debug("D26100 : {} Request TIMED_OUT, Sending Response to PL. RequestId : {}", getBarcode(), getId());

		PLFTResponse response = new PLFTResponse(this);
		response.setRoaming(false);
		response.setTimedOut(true);
		response.setResponseData(new PLFTResponseDataImpl(response));

		// Times are advanced before the response is delivered. A timeout at 10,000 ms with a 3,000
		// ms interval sets the last time to 10,000 and the next to 13,000.
		setLastTransmitTime(System.currentTimeMillis());
		updateNextTransmitTime();

		transmissionService.onResponseReceived(response);
	}

	public void setLastTransmitTime(long lastTransmitTime) {
		// The order check runs only with debug logging on and only logs; the value is stored in
		// every case.
		if (LOG.isDebugEnabled()) {
			LOG.trace("L66014 : {} Setting setLastTransmitTime: {} : {}", getBarcode(), lastTransmitTime, new Date(lastTransmitTime));
			if (lastTransmitTime < nextTransmitTime) {
				LOG.warn("L66011 : {} Last transmit time before next transmit time, should never happen!", getBarcode());
			}
		}

		this.lastTransmitTime = lastTransmitTime;
	}

	public void updateNextTransmitTime() {
		// The suppliers defer the date formatting, so it costs nothing when debug logging is off.
		LOG.debug("L66010 : {} New next transmission time [old/new]: [{}/{}][{}/{}]",
				new Supplier[] {
				this::getBarcode,
				() -> nextTransmitTime,
				() -> lastTransmitTime + transmitInterval,
				() -> DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(nextTransmitTime)),
				() -> DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(lastTransmitTime + transmitInterval)) });

		// Next transmission is one interval after the last one.
		nextTransmitTime = lastTransmitTime + transmitInterval;
	}

	public long getNextTransmitTime() {
		return nextTransmitTime;
	}

	/** Calculate the deadline for the request to be considered timed out. */
	public long computeDeadline() {
		// Uses the current clock rather than lastTransmitTime: with a 5,000 ms interval, the
		// deadline is 5,000 ms from now.
		return System.currentTimeMillis() + this.transmitInterval;
	}

	@Override
	public String toString() {
		return "PLFTRequest  [id=" + requestId
				+ ", lastTransmitTime=" + lastTransmitTime
				+ ", nextTransmitTime=" + nextTransmitTime
				+ ", state=" + state
				+ ", viewInfo=" + viewInfo
				+ ", trxGroup=" + (getTrxGroup() != null ? getTrxGroup().toKeyString() : null)
				+ ", PLRequestId=" + getRequest().getRequestId()
				+ "]";
	}

	public boolean hasFeature(EslFeature feature) {
		return plRequest.hasFeature2(feature, plRequest.getBarcode());
	}

	public PLFTRequestState getState() {
		return state;
	}

	public void setState(PLFTRequestState newState) {
		// Taking stateLock makes a state change wait for any executeIfState action that is still
		// running.
		stateLock.lock();
		try {
			state = newState;
		}
		finally {
			stateLock.unlock();
		}
	}

	public boolean isMulticast() {
		return this.plRequest.isFlashLedRealTime();
	}

	/**
	 * Result of executeIfState, telling whether the action ran.
	 */
	public enum GetStateResult {
		EXECUTED,
		NOT_EXECUTED;

		public boolean isExecuted() {
			return (this == EXECUTED);
		}
	}

	public GetStateResult executeIfState(Predicate<PLFTRequestState> predicate, PredicateExecute execute) throws Exception {
		// The test and the action run under one lock, so the state cannot change between them.
		// Because the lock is reentrant, the action may itself call setState, and any exception it
		// throws propagates after finally unlocks.
		stateLock.lock();
		try {
			if (predicate.test(state)) {
				execute.execute();
				return GetStateResult.EXECUTED;
			}
		}
		finally {
			stateLock.unlock();
		}

		return GetStateResult.NOT_EXECUTED;
	}

	public DiagnosticsInfoPLFTRequest getDiagnosticsInfo() {
		// Any runtime failure while collecting, such as a null trxGroup or data, returns a
		// diagnostics object carrying the stack trace instead.
		try {
			DiagnosticsInfoPLFTRequest result = new DiagnosticsInfoPLFTRequest(requestId,
					new DiagnosticsInfoTime(this.lastTransmitTime),
					new DiagnosticsInfoTime(this.nextTransmitTime),
					this.transmitInterval, this.state, System.identityHashCode(this.stateLock),
					this.flagged,
					this.getTrxGroup().toKeyString(),
					viewInfo != null ? viewInfo.toString() : "",
					preparePending.get(),
					retransmitCount.get(),
					System.identityHashCode(conduitLock));
			result.setPlRequest(plRequest.getDiagnosticsInfo());
			result.setPlftRequestData(data.getDiagnosticsInfo());
			return result;
		}
		catch (RuntimeException ex) {
			return new DiagnosticsInfoPLFTRequest(ExceptionUtils.getFullStackTrace(ex));
		}
	}

	/**
	 * Returns the command data directly, whereas findExtension wraps it in an Optional.
	 */
	public <T> T getExtension(Class<T> extensionClass) {
		return plRequest.getCommandData(extensionClass);
	}

	public <T> Optional<T> findExtension(Class<T> extensionClass) {
		return plRequest.findCommandData(extensionClass);
	}

	public ProtocolSpecification getProtocol() {
		return this.plRequest.getPrimaryProtocol();
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof PLFTRequest)) {
			return false;
		}
		final PLFTRequest other = (PLFTRequest) o;
		// A subclass that overrides canEqual can refuse equality with a plain PLFTRequest.
		if (!other.canEqual((Object) this)) {
			return false;
		}
		// Only the id decides; state, times and the wrapped request are ignored.
		if (this.getId() != other.getId()) {
			return false;
		}
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof PLFTRequest;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final long $id = this.getId();
		// Folds the 64-bit id into an int by XOR of its two halves: id 100 gives 1 * 59 + 100 =
		// 159.
		result = result * PRIME + (int) ($id >>> 32 ^ $id);
		return result;
	}

	public long getId() {
		return this.requestId;
	}

	public long getLastTransmitTime() {
		return this.lastTransmitTime;
	}

	public int getInterval() {
		return this.transmitInterval;
	}

	/**
	 * Takes effect on nextTransmitTime only when updateNextTransmitTime next runs.
	 */
	public void setInterval(final int transmitInterval) {
		this.transmitInterval = transmitInterval;
	}

	@Override
	public PLRequest getRequest() {
		return this.plRequest;
	}

	public void setPlRequest(final PLRequest plRequest) {
		this.plRequest = plRequest;
	}

	public boolean isFlagged() {
		return this.flagged;
	}

	public void setFlagged(final boolean flagged) {
		this.flagged = flagged;
	}

	public TransmissionRequestServiceInternal getTransmissionService() {
		return this.transmissionService;
	}

	/**
	 * Must be called before getData or armForPreparation, which both throw while data is null.
	 */
	public void setData(final PLFTRequestData data) {
		this.data = data;
	}

	public ViewInfo getViewInfo() {
		return this.viewInfo;
	}

	public TransmissionScheduler getScheduler() {
		// Read without conduitLock; it is null before register and after unregister.
		return this.scheduler;
	}

	public long getScheduledTime() {
		return this.scheduledTime;
	}

	public void setScheduledTime(final long scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public TrxGroup getTrxGroup() {
		return this.trxGroup;
	}

	public void setTrxGroup(final TrxGroup trxGroup) {
		this.trxGroup = trxGroup;
	}
}
