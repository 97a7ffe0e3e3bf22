/*
 * Accepts PLFTRequests for transmission and passes them on to TrxGroupService. On the way it
 * applies speed settings, clamps next transmit times that are too far ahead, rejects empty or
 * non-ready requests, resolves the trx group, checks the protocol against the basestation and sums
 * the frame transmission time. Waiting counts per request category are kept in AtomicLongs and
 * published to the server status service. Each request is counted once when it is scheduled and
 * counted off again on retransmission, removal or response. onResponseReceived finishes a request
 * and hands the response back to the label service. Roam requests and full roam sweeps go through
 * a RoamArbitrator that holds a reference back to this service.
 */
package se.tortevio.plframetransmission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.concurrent.BackgroundJobDispatcher;
import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.TransmissionSpeedEnhancements;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestState;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.roam.IRoamArbitrator;
import se.tortevio.plframetransmission.roam.RoamArbitrator;
import se.tortevio.pricerlabel.NextTransmitTimeService;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.exception.NoFallbackProtocolException;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * This is the public interface to accessing the Transmission system <BR>
 * <BR>
 * Responsibilities:<BR>
 * Entire ESL Transmission Subsystem:<BR>
 * Central transmit queue for requests and management thereof<BR>
 * Mapping of Esl and next transmit times<BR>
 * Provide access to the roam system
 * 
 **/
@Service("TransmissionRequestService")
public class TransmissionRequestServiceImpl implements TransmissionRequestServiceInternal
{
	private static final Logger logger = LogManager.getLogger(TransmissionRequestServiceImpl.class);
	
	private final IRoamArbitrator roamArbitrator;
	private final ServerStatusServiceInternal serverStatusService;
	private final NextTransmitTimeService nextTransmitTimeService;
	private final PricerLabelServiceInternal pricerLabelService;
	private final TrxGroupService trxGroupService;
	private final LinkDepartmentService linkDepartmentService;

	/**
	 * Counts responses for INFO and PRICE views; initializeStatusCounters seeds it from the stored
	 * status value.
	 */
	private final AtomicLong totalUpdates = new AtomicLong(0);
	
	/**
	 * Each waiting counter goes up in scheduleRequest and down in updateStatusCounter calls with
	 * false; its new value is written to server status every time it changes.
	 */
	private final AtomicLong waitingForPreload = new AtomicLong(0);
	private final AtomicLong waitingForPrice = new AtomicLong(0);
	private final AtomicLong waitingForInfo = new AtomicLong(0);
	private final AtomicLong waitingForOff = new AtomicLong(0); 
	private final AtomicLong waitingForNonViewBased = new AtomicLong(0);
	private final AtomicLong waitingForBroadcast = new AtomicLong(0);
	private BackgroundJobDispatcher backgroundJobDispatcher;

	@Autowired
	public TransmissionRequestServiceImpl(ServerStatusServiceInternal serverStatusService, SchedulerStore schedulerStore,  NextTransmitTimeService nextTransmitTimeService,
			PricerLabelServiceInternal pricerLabelService, TrxGroupService trxGroupService, LinkDepartmentService linkDepartmentService, BackgroundJobDispatcher backgroundJobDispatcher) throws InitializationException
	{

		this.nextTransmitTimeService = nextTransmitTimeService;
		this.pricerLabelService = pricerLabelService;
		this.trxGroupService = trxGroupService;
		this.linkDepartmentService = linkDepartmentService;
		// The arbitrator is built here rather than injected and is given this service, so roam
		// processing can submit requests through it.
		this.roamArbitrator = new RoamArbitrator(this, serverStatusService, schedulerStore, trxGroupService);
		this.serverStatusService = serverStatusService;
		this.backgroundJobDispatcher = backgroundJobDispatcher;
	}

	
	@Override
	public void initializeStatusCounters()
	{
		Object currentTotalUpdates = serverStatusService.getValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TOTAL_UPDATES);
		long actualUpdates = 0L;
		if (currentTotalUpdates == null) {
			serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TOTAL_UPDATES, 0);
		} else {
			// The stored value is read through toString, so any numeric type parses; for example,
			// the int 0 written on a first start reads back as "0" and gives 0.
			actualUpdates = Long.parseLong(currentTotalUpdates.toString());
		}
		totalUpdates.set(actualUpdates);
		
		// The waiting counts are zeroed in server status on every initialization.
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_BROADCAST, 0L);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_PRELOAD, 0L);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_PRICE, 0L);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_INFO, 0L);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_OFF, 0L);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_NON_VIEW_BASED, 0L);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_ROAM, 0L);
	}

	@Override
	public void addRequestToRoam(PLFTRequest plftRequest) throws TransmissionRequestAddException
	{
		// The request is armed before the arbitrator sees it; unlike enqueueRequest, none of the
		// frame, protocol or trx group checks run here.
		plftRequest.armForPreparation();
		roamArbitrator.registerRequest(plftRequest);
	}

	@Override
	public IRoamArbitrator getRoamArbitrator()
	{
		return this.roamArbitrator;
	}

	@Override
	public void addRequest(PLFTRequest plftuRequest) throws TransmissionRequestAddException
	{
		enqueueRequest(plftuRequest, true);
	}

	@Override
	public void removeRequest(PLFTRequest request)
	{
		// Only the waiting counter is decremented; the request is not withdrawn from
		// TrxGroupService here.
		updateStatusCounter(request, false);
	}

	@Override
	public void addRequestNoRetransmit(PLFTRequest plftuRequest) throws TransmissionRequestAddException
	{
		enqueueRequest(plftuRequest, false);
	}
	
	private void enqueueRequest(PLFTRequest plftuRequest, boolean retransmit) throws TransmissionRequestAddException
	{
		if (plftuRequest == null) {
			logger.warn("L67471 : Internal error, cannot register null PLFTRequest for transmission");
			throw new TransmissionRequestAddException("Got null PLFTRequest");
		}
		logger.debug("L52228 : {} Added request for transmission. RequestId: {}, next transmit time: {}", plftuRequest.getBarcode(), plftuRequest.getId(),
		        DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(plftuRequest.getNextTransmitTime())));

		/*
		 * SPEED
		 * 
		 * If transmission is to be ignored, we shortcut the whole Transmission system and immediately allow the request to carry on in PL
		 */
		if (TransmissionSpeedEnhancements.ignoreTransmission()) {

			//Simulate to rest of the world that we successfully processed this ESL
			PLFTResponse plftuResponse = new PLFTResponse(plftuRequest);
			// On this path the request is armed and its data fetched, then it is treated as
			// answered at once; none of the checks or scheduling below run.
			plftuRequest.armForPreparation();
			plftuRequest.getData();
			onResponseReceived(plftuResponse);
			return;
		}
		
		/*
		 * SPEED
		 * 
		 * Apply any speed settings; if a given PL label type is configured to use zero times, set the transmission interval and next transmit time accordingly
		 */
		if (TransmissionSpeedEnhancements.useZeroTimes(plftuRequest.getBarcode().getPLTypeId())) {
			// With zero times, both the interval and the stored next transmit time become 0, so
			// the label is due immediately.
			plftuRequest.setInterval(0);

			nextTransmitTimeService.setNextTransmitTime(plftuRequest.getBarcode(), 0L);
		}
		
		// Empty data is rejected only after the speed settings above have already changed the
		// request and the stored time.
		if (!plftuRequest.getData().hasData()) {
			logger.warn("L26024 : {} Got zero sized frame set", plftuRequest.getBarcode().getBarcode());
			throw new TransmissionRequestAddException("Got null or zero sized frame set for PLBARCODE: " + plftuRequest.getBarcode());
		}

		if (retransmit) {
			logger.debug("L44688 : {} PLFTRequest {} registered for retransmission.", plftuRequest.getBarcode(), plftuRequest);
			// A request being retransmitted is still counted from its earlier scheduling, so it is
			// counted off here and counted again in scheduleRequest; a counter at 5 goes to 4 and
			// back to 5.
			updateStatusCounter(plftuRequest, false);
		}
		
		/*
		 * Reset a next transmit time that lies more than 20 minutes in the future
		 */
		if (plftuRequest.getNextTransmitTime() - System.currentTimeMillis() > 1200000L) {
			logger.debug("L66006 : " + "Next transmit time for ESL: " + plftuRequest.getBarcode() + " too large: " + new Date(plftuRequest.getNextTransmitTime()).toString()
			        + ". Resetting to current time + specified recharge, value:" + new Date(System.currentTimeMillis() + plftuRequest.getInterval()).toString());
			plftuRequest.setLastTransmitTime(System.currentTimeMillis());
			plftuRequest.updateNextTransmitTime();
		}

		// The retransmit count grows on every enqueue, including the first and the no-retransmit
		// path.
		plftuRequest.incrementRetransmitCount();
		plftuRequest.armForPreparation();

		/*
		 * After all this, if we are running in debug mode, print some stuff
		 */
		if (logger.isDebugEnabled()) {

			String viewDetails = "<Non view-based transmission>";
			if (plftuRequest.getViewInfo() != null) {
				viewDetails = plftuRequest.getViewInfo().toString();
				logger.debug("A43596 : {} {} is transmitted ", plftuRequest.getBarcode(), plftuRequest.getViewInfo().getViewType());
			}

			logger.debug("A44589 : {} Sending to PLFT with PLFTRequestType: {}", plftuRequest.getBarcode(), plftuRequest.getRequestType());
			logger.debug("L43605 : {} Sending to PLFT, PLFTRequest ID: {}, command Type: {}, ViewInfo: {}, PLRequestId: {}, Earliest transmission time: {}/{}", plftuRequest.getBarcode(),
			        plftuRequest.getId(), plftuRequest.getRequestType(), viewDetails, plftuRequest.getRequest().getRequestId(), plftuRequest.getNextTransmitTime(),
			        DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(plftuRequest.getNextTransmitTime())));
		}

		/*
		 * Info views need extra handling on the PL request
		 */
		if (plftuRequest.getViewInfo() != null && plftuRequest.getViewInfo().getViewType() == ViewType.INFO) {
			plftuRequest.getRequest().handleInfoView();
		}

		try {
			// executeIfState runs the lambda only when the state is not READY. Because the thrown
			// checked exception surfaces as a plain Exception, it is rethrown as its own type, and
			// any other exception is wrapped in PricerRuntimeException.
			plftuRequest.executeIfState(state -> state != PLFTRequestState.READY, () -> {
				logger.debug("L44412 : {} Trying to add non-ready request", plftuRequest.getBarcode());
				throw new TransmissionRequestAddException("Trying to add non-ready request");
			});
		} catch (Exception e) {
			if (e instanceof TransmissionRequestAddException) {
				throw (TransmissionRequestAddException) e;
			}
			logger.debug("L44411 : Unexpected exception type: {}", e.getClass().getName());
			throw new PricerRuntimeException("Unexpected exception type", e);
		}

		if (plftuRequest.getTrxGroup() == null) {
			logger.debug("L26120 : No trx group set for PLFTRequest PLBarcode : {} RequestId : {}", plftuRequest.getBarcode(), plftuRequest.getId());
			// The trx group is chosen in order: the request's own group, then the PL request's
			// group, then the back office department's group.
			TrxGroup trxGroup = plftuRequest.getRequest().getTrxGroup();
			if (trxGroup == null) {
				// Fall back to the back office link department
				trxGroup = TrxGroup.fromDepartment(linkDepartmentService.getBackOffice());
			}
			plftuRequest.setTrxGroup(trxGroup);
		}

		if (!plftuRequest.getTrxGroup().getBasestation().supportsProtocol(plftuRequest.getProtocol())) {
			logger.debug("L67262 : {} Primary protocol {} not supported by BS. Trying fallbackprotocol.", plftuRequest.getBarcode(), plftuRequest.getProtocol());
			try {
				// If the basestation does not support the fallback protocol, or no fallback
				// exists, the add fails with TransmissionRequestAddException and the request is
				// not submitted.
				if (!plftuRequest.getTrxGroup().getBasestation().supportsProtocol(plftuRequest.getRequest().useFallbackProtocol())) {
					logger.warn("L67281 : {} Fallback protocol {} not supported by BS. Failing ESL.", plftuRequest.getBarcode(), plftuRequest.getProtocol());
					throw new TransmissionRequestAddException("Fallback protocol not supported by BS. Failing ESL");
				} else {
					logger.debug("L67277 : {} Fallback protocol: {} OK for use.", plftuRequest.getBarcode(), plftuRequest.getProtocol());
				}
			} catch (NoFallbackProtocolException e) {
				logger.warn("L67261 : {} No Fallback protocol exists (and primary protocol not supported by BS. Failing ESL.", plftuRequest.getBarcode());
				throw new TransmissionRequestAddException("No Fallback protocol exists (and primary protocol not supported by BS. Failing ESL.", e);
			}
		}
		
		// The transmission time is calculated after the trx group and protocol are settled,
		// because both feed into it.
		calculateTransmitTime(plftuRequest);
		scheduleRequest(plftuRequest);
	}

	/**
	 * Calculates the transmission time of all frames of the request and stores it as its scheduled time.
	 * @param plftuRequest 
	 */
	private void calculateTransmitTime(PLFTRequest plftuRequest)
	{
		plftuRequest.getData();
		ArrayList<Frame> allFrames = plftuRequest.getData().getAllFrames();
		if (allFrames == null) {
			logger.debug("L44867 : {} No frames to generate transmission times from", plftuRequest.getBarcode());
			return;
		}
		List<ProtocolSpecification> currentProtocol = plftuRequest.getRequest().getProtocols();
		if (currentProtocol == null || currentProtocol.isEmpty()) {
			logger.debug("L44869 : {} No current protocol, unable to generate transmission times.", plftuRequest.getBarcode());
			return;
		}
		ProtocolSpecification spec = currentProtocol.iterator().next();
		long time = 0;
		for (Frame f : allFrames) {
			time += f.calculateTransmissionTime(spec, plftuRequest.getTrxGroup().getBasestation().getFrameSeparationTime());
		}
		plftuRequest.setScheduledTime(time);
		logger.debug("L44870 : {} Calculated transmission time: {} \u00b5s", plftuRequest.getBarcode(), time);
	}
	
	private void scheduleRequest(PLFTRequest plftuRequest) throws TransmissionRequestAddException
	{
		// The request is submitted before it is counted, so if submitRequest throws, no waiting
		// counter is incremented.
		trxGroupService.submitRequest(plftuRequest);
		updateStatusCounter(plftuRequest, true);
	}

	private void updateStatusCounter(PLFTRequest request, boolean requestAdded) 
	{
		// Categories are tried in order: broadcast, then preload, then non-roaming requests by
		// view type. A ROAMING request that is neither broadcast nor preload changes no counter.
		if (request.getRequest().getBarcode().isBroadcastESL()) {
			serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_BROADCAST, waitingForBroadcast.addAndGet(requestAdded ? 1 : -1));
		} else if (request.getRequest().isPreload()) {
			serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_PRELOAD, waitingForPreload.addAndGet(requestAdded ? 1 : -1));
		} else if (!request.getRequest().isOfType(PLRequestType.ROAMING)) {
			// A missing view, a missing view type, or a view type other than PRICE, INFO or OFF is
			// counted as non-view-based.
			if (request.getViewInfo() == null || request.getViewInfo().getViewType() == null) {
				serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_NON_VIEW_BASED, waitingForNonViewBased.addAndGet(requestAdded ? 1 : -1));
			} else if (request.getViewInfo().getViewType() == ViewType.PRICE) {
				serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_PRICE, waitingForPrice.addAndGet(requestAdded ? 1 : -1));
			} else if (request.getViewInfo().getViewType() == ViewType.INFO) {
				serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_INFO, waitingForInfo.addAndGet(requestAdded ? 1 : -1));
			} else if (request.getViewInfo().getViewType() == ViewType.OFF) {
				serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_OFF, waitingForOff.addAndGet(requestAdded ? 1 : -1));
			} else {
				serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_NON_VIEW_BASED, waitingForNonViewBased.addAndGet(requestAdded ? 1 : -1));
			}
		}
	}

	@Override
	public void onResponseReceived(PLFTResponse response)
	{
		PLFTRequest request = response.getPlftRequest();
		// The request is unregistered before any counting or processing of the response.
		request.unregister();
		
		ViewInfo viewInfo = request.getViewInfo();
		
		// Only INFO and PRICE responses add to the total update count.
		if (viewInfo != null && (viewInfo.getViewType() == ViewType.INFO || viewInfo.getViewType() == ViewType.PRICE)) {
			long currentUpdates = totalUpdates.incrementAndGet();
			serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TOTAL_UPDATES, currentUpdates);
		}

		logger.debug("L44872 : {} Transmitted request. Time: {} \u00b5s", request.getBarcode(), request.getScheduledTime());
		logger.debug("L66054 : {} Response received from plft, [RFT]: [{}] - processing continues in PL", request.getBarcode(), response.toFlagString());
		updateStatusCounter(request, false);

		// Have to inject services on request
		CommonServices bean = PricerApplicationContextHolder.getBean(CommonServices.class);
		// Post-transmission jobs run with the injected services before the label service processes
		// the response.
		response.getRequest().runPostTransmissionJobs(bean);
		pricerLabelService.processResponse(response);
	}

	@Override
	public void executeFullRoaming()
	{
		// A full roam sweep is delegated to the arbitrator built in the constructor.
		roamArbitrator.runFullSweep();
	}

}
