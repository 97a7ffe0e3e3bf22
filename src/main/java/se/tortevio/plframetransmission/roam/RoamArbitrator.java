/*
 * Arbitrates roaming for price labels keyed by barcode: a registered request either pings at once
 * over a list of trx groups or is parked in a RoamRequestStore under its roam level until a sweep
 * takes it out. Pings and verification pings are queued with the transmission service without
 * retransmit, and each outcome comes back through handleResponse, which branches into ACK and NACK
 * handling that pings the next group, verifies the best responding group, reschedules at the next
 * roam stage, or ends the roam. Every path that ends a roam reports a PLFTResponse to the
 * transmission service and removes the barcode from roamRequests. Entry points that change a
 * request hold that barcode's lock, and a shared counter of outstanding pings is published as
 * server status. Requests with no usable trx group wait in a queue that the next sweep drains.
 */
package se.tortevio.plframetransmission.roam;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.basesupport.concurrent.BackgroundJobDispatcherImpl;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoRoamArbitrator;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoRoamStatus;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.plframetransmission.PLFTDBManager;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;
import se.tortevio.plframetransmission.request.PLFTRequestState;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataRoam;
import se.tortevio.pricerlabel.BarcodeLock;
import se.tortevio.pricerlabel.BarcodeLockImpl;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.d1dm.RoamCommandData;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.serverapi.exception.NoTrxGroupFoundException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class RoamArbitrator implements IRoamArbitrator {

    private static final Logger logger = LogManager.getLogger(RoamArbitrator.class);
    /**
     * Request Service protocol
     */
    private final TransmissionRequestServiceInternal transmissionRequestService;

    private final ServerStatusServiceInternal serverStatusService;

    private final SchedulerStore schedulerStore;

    private final TrxGroupService trxGroupService;

    /**
     * Marker command data added by pingWithGroup; incrementSweep asks the request to discard it
     * and advances the roam stage only when that discard call returns false.
     */
    @SuppressWarnings("serial")
    private static class RoamTrxGroupMarker extends PLRequestTypeDataNoOp {
    }

    /**
     * Command data holding the request priority as it was before pingWithGroup or restartRoam
     * overrode it; it is added only when none is present, so repeated overrides keep the first
     * value, and resetRoamStage removes it and forces that priority back.
     */
    @Data
    @AllArgsConstructor(onConstructor_ = {@ConstructorProperties({"prio"})})
    private static class RoamSavedPriority extends PLRequestTypeDataNoOp {
        private final TransmissionPriority priority;

        @Override
        public String toString() {
            return "RoamArbitrator.PrioRaisedFromRequestCancellation(prio=" + getPriority() + ")";
        }
    }

    /**
     * Map of all PLs currently roaming. Contains all Non-scheduled PLs in roam and Scheduled PLs awaiting their next
     * roaming.
     */
    private final Map<ValidESLBarcode, PLFTRequest> roamRequests = new ConcurrentHashMap<>();

    /**
     * Manages roaming storage and scheduling
     */
    private final RoamRequestStore roamRequestStore = new RoamRequestStore();

    /** Contains PLs to roam after system resources return */
    private final Queue<PLFTRequest> postponedRequests = new ConcurrentLinkedQueue<>();

    /** counter for number of waiting ESLs */
    private final AtomicLong waitingCount = new AtomicLong(0);

    /**
     * Per-barcode lock taken by every entry point that changes a request, keyed by the label's
     * barcode.
     */
    private final BarcodeLock barcodeLock = new BarcodeLockImpl();

    /**
     * Constructor
     * @param transmissionRequestService transmission service
     * @param serverStatusService server status service
     * @param schedulerStore scheduler store
     * @param trxGroupService trx group service
     */
    public RoamArbitrator(TransmissionRequestServiceInternal transmissionRequestService,
                          ServerStatusServiceInternal serverStatusService, SchedulerStore schedulerStore,
                          TrxGroupService trxGroupService) {
        this.transmissionRequestService = transmissionRequestService;
        this.serverStatusService = serverStatusService;
        this.schedulerStore = schedulerStore;
        this.trxGroupService = trxGroupService;
    }

    /**
     * {@inheritDoc}
     *
     * This populates the Roam responseHolder of the ESL, this will allow the response procedure be designed as planned
     * - the best (RSI, TRX Group) is ACKed. After ACKing a verification retry should check that the ESL can get
     * through with the same values as from ROAM.
     *
     */
    @Override
    public void handleResponse(Frame frame, PLFTRequest request) {
        // Decrement wait count
        serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_ROAM,
                waitingCount.addAndGet(-1));
        // The waiting counter has already been decremented for this response, matching the
        // increment made when the ping was queued. A null frame arrives from onTimedOut and is
        // replaced by an empty NACK frame so no branch below dereferences null; a request in state
        // TIMED_OUT is still reported as a timeout before the frame state is looked at.
        if (frame == null) { // If response is null at this point, this can only be the result of a timeout at plft.
            frame = new Frame(null);
            frame.setState(FrameState.NACK_RECEIVED);
        }
        // The lock is taken after the frame substitution and held until the finally, so
        // unregistering, the responseSent check and any follow-up transmission for this label run
        // as one step.
        barcodeLock.lock(request.getBarcode());
        try {
            request.unregister();
            PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(request);
            // responseSent is set by onEslAck when the label ACKed while a ping was in flight; the
            // frame is then ignored and the roam ends through sendNack.
            if (data.isResponseSent()) {
                sendNack(request);
                return;
            }
            try {
                if (request.getState() == PLFTRequestState.TIMED_OUT) {
                    logger.debug("L67114 : {} Roam: TIMED_OUT response received.", request.getBarcode());
                    sendTimeout(request);
                } else {
                    if (frame.getState() == FrameState.NACK_RECEIVED) {
                        // No PL at target or disturbed response (always NACK)
                        handleNackResponse(request);
                    } else if (frame.getState() == FrameState.ACK_RECEIVED) {
                        handleAckResponse(request);
                    } else {
                        logger.error("L65898 : {} Unhandled Frame state encountered. Frame State: {}",
                                request.getBarcode(), frame.getState());
                        // Any frame state other than ACK or NACK ends the roam as a failure, which
                        // also advances the roam stage through incrementSweep.
                        sendFailure(request);
                    }
                }
            } catch (TransmissionRequestAddException e) {
                logger.error("L65932 : Error processing response of roaming of PL: " + request.getBarcode()
                        + ", message: " + e.getMessage());
                // Queueing a follow-up ping or verification can throw; the roam is then ended as a
                // failure instead of waiting for a response to a ping that was never queued.
                sendFailure(request);
            }
        } finally {
            barcodeLock.unlock(request.getBarcode());
        }
    }

    /**
     * Calls resetRoamStage on the data and clears its done flag, so a later ACK can lead to
     * verification again, then hands the new level and sweep to a background UpdatePLRoamInfo job
     * that this call does not wait for; all of it is skipped when discarding a RoamTrxGroupMarker
     * returns true.
     */
    private void incrementSweep(PLFTRequest request) {
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(request);
        if (!request.getRequest().discardCommandData(RoamTrxGroupMarker.class)) {
            data.resetRoamStage();
            data.setDone(false); //NOPMD
            logger.debug("L66091 : {} Roam: Sweep done incrementing in-memory roam Sweep/Level, new value: {}",
                    request.getBarcode(), data.getRoamStage());
            BackgroundJobDispatcherImpl.getSingleton().addBackgroundJob(new UpdatePLRoamInfo(
                    data.getRoamStage().getRoamLevel(), data.getRoamStage().getRoamSweep(), request.getBarcode()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerRequest(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        barcodeLock.lock(plftRequest.getBarcode());
        try {
            // Registering a barcode already in roamRequests does nothing, so the first request
            // keeps its state and the second is neither pinged nor scheduled.
            if (roamRequests.containsKey(plftRequest.getBarcode())) {
                logger.debug("L65899 : {} Roam request already registered", plftRequest.getBarcode());
                return;
            }

            PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);

            // A label that already ACKed is answered straight away through sendNack and never
            // enters the registry.
            if (data.isResponseSent()) {
                sendNack(plftRequest);
                return;
            }

            // Stored roam info is applied to the data when applyRoamInfo returns true; otherwise
            // the data's own roam info is saved as the starting record.
            if (!PLFTDBManager.getInstance().applyRoamInfo(data)) {
                PLFTDBManager.getInstance().saveRoamInfo(data);
            }
            // From here until completeRoam, sendNack, sendTimeout or sendFailure removes it, the
            // barcode counts as roaming for onEslAck, pingWithGroup and restartRoam.
            roamRequests.put(plftRequest.getBarcode(), plftRequest);
            logger.debug("L65902 : {} Roaming request registered with Roam-registry.", plftRequest.getBarcode());

            // A PL request without a roam stage starts roaming now with a ping in its first trx
            // group; one that already has a stage is parked in the store until its level is swept.
            if (plftRequest.getRequest().getRoamStage() == null) {
                BackgroundJobDispatcherImpl.getSingleton().addBackgroundJob(new UpdatePLRoamInfo(
                        data.getRoamStage().getRoamLevel(), data.getRoamStage().getRoamSweep(), plftRequest.getBarcode()));
                try {
                    // If groups load but the ping cannot be queued, the
                    // TransmissionRequestAddException leaves this method to the caller with the
                    // barcode already registered; the finally still releases the lock.
                    loadTrxGroups(data, plftRequest.getRequest());
                    logger.debug("L65900 : {} Starting roaming. Current Trx Group {} RoamStage: {}",
                            plftRequest.getBarcode(), data.getFirstTrxGroup().toKeyString(),
                            data.getRoamStage());
                    transmitPing(plftRequest);
                } catch (NoTrxGroupFoundException e) {
                    logger.debug("L66095 : {} Unable to load trx groups for roaming. No active trx groups at this time. "
                            + "Trying again next fast roam sweep.", plftRequest.getBarcode());
                    // With no trx group available the request waits in postponedRequests and is
                    // picked up by the next sweepLevel or runFullSweep call, since sweepRequests
                    // drains that queue whatever the level.
                    postponedRequests.add(plftRequest);
                }
            } else {
                scheduleRoam(plftRequest);
            }
        } finally {
            barcodeLock.unlock(plftRequest.getBarcode());
        }
    }

    /**
     * Routes a PLFT timeout into handleResponse with a null frame while holding this label's lock;
     * handleResponse takes the same lock again, decrements the waiting counter and, for a
     * TIMED_OUT request, reports a timeout.
     */
    @Override
    public void onTimedOut(PLFTRequest plftRequest) {
        barcodeLock.lock(plftRequest.getBarcode());
        try {
            logger.debug("L65906 : {} Received TimedOut response for PL in Roaming", plftRequest.getBarcode());
            handleResponse(null, plftRequest);
        } finally {
            barcodeLock.unlock(plftRequest.getBarcode());
        }
    }

    /**
     * Called by PLFT Service upon ESL Ack
     */
    @Override
    public void onEslAck(ValidESLBarcode plid) {
        barcodeLock.lock(plid);
        try {
            if (!roamRequests.containsKey(plid)) {
                logger.debug("L44656 : {} ESL not registered for roam, ACK on the way.", plid);
                return;
            }
            // A label parked in the store has no ping outstanding, so it is taken out and answered
            // through sendNack at once.
            if (roamRequestStore.isScheduled(plid)) {
                sendNack(roamRequestStore.unschedule(plid));
            } else {
                PLFTRequest plftRequest = roamRequests.get(plid);
                PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
                // With a ping outstanding only the flag is set; the next handleResponse for this
                // label sees it and ends the roam through sendNack instead of handling the frame.
                data.setResponseSent(true);
            }
        } finally {
            barcodeLock.unlock(plid);
        }
    }

    /**
     * toString-method implementation
     * @return String representation
     */
    @Override
    public String toString() {
        return "Representing Roam Arbitrator Information " + new Date() + " Total number "
                + "of Roaming ESLs arbitrated by Roam Arbitrator : " + roamRequests.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sweepLevel(RoamLevel level) {
        // The requests taken for this level are swept together with anything postponed; the debug
        // line is written only when the set is non-empty and debug logging is on.
        Set<PLFTRequest> requests = roamRequestStore.takeRequests(level);
        if (logger.isDebugEnabled() && requests.size() > 0) {
            logger.debug("L65894 : Performing roam sweep for level: {} ", level);
        }
        sweepRequests(requests);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runFullSweep() {
        logger.debug("L66098 : Roam: Executing full roaming sweep.");
        Set<PLFTRequest> allRequests = new HashSet<>();
        // Requests of every level are merged into one HashSet, so a request returned for more than
        // one level is swept once.
        for (RoamLevel level : RoamLevel.values()) {
            allRequests.addAll(roamRequestStore.takeRequests(level));
        }
        sweepRequests(allRequests);
    }

    /**
     * The set must accept add, because postponed requests are drained into it first; draining
     * before sweeping means a request postponed again during this sweep waits for the next one
     * instead of being retried here.
     */
    private void sweepRequests(Set<PLFTRequest> requests) {
        PLFTRequest plftRequest;
        while ((plftRequest = postponedRequests.poll()) != null) {
            requests.add(plftRequest);
            logger.debug("L66096 : {} Added request from postponed queue.", plftRequest.getBarcode());
        }
        // Sweep must occur after full scheduling.
        requests.forEach(request -> {
            // Locks are taken one barcode at a time and each is released in the finally even if
            // sweepRequest throws.
            barcodeLock.lock(request.getBarcode());
            try {
                sweepRequest(request);
            } finally {
                barcodeLock.unlock(request.getBarcode());
            }
        });
    }

    /**
     * Forces one ping into a caller-chosen trx group at a caller-chosen priority, but only for a
     * label that is registered and currently parked in the store; a registered label that is not
     * parked is left alone.
     */
    @Override
    public void pingWithGroup(ValidESLBarcode barcode, TrxGroup group, TransmissionPriority priority) {
        barcodeLock.lock(barcode);
        try {
            if (!roamRequests.containsKey(barcode)) {
                logger.debug("L44631 : {} ESL not registered for roaming", barcode);
                return;
            }
            // unschedule returns null when the label is registered but not in the store, which is
            // the case while a ping or verification is outstanding.
            PLFTRequest plftRequest = roamRequestStore.unschedule(barcode);
            if (plftRequest == null) {
                logger.debug("L44632 : {} Roaming currently in progress for ESL, no extra PING scheduled.", barcode);
                return;
            }
            PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
            PLRequest request = plftRequest.getRequest();
            try {
                // The group list is replaced by just this group, so transmitPing sends to it and a
                // NACK there finds no further group to try.
                List<TrxGroup> groups = new ArrayList<>();
                groups.add(group);
                data.setTrxGroups(groups);
                // The marker is added at most once; incrementSweep checks for it when this roam is
                // later ended or rescheduled.
                if (!request.hasCommandData(RoamTrxGroupMarker.class)) {
                    request.addCommandData(new RoamTrxGroupMarker());
                }
                logger.debug("L44678 : {} Adjusting transmission prio to {}", barcode, priority);
                // The priority in force before the first override is saved only if none is saved
                // yet, so after several forced pings resetRoamStage still restores the original
                // one.
                if (!request.hasCommandData(RoamSavedPriority.class)) {
                    request.addCommandData(new RoamSavedPriority(request.getPriority()));
                }
                request.setPriority(priority);
                transmitPing(plftRequest);
            } catch (TransmissionRequestAddException e) {
                logger.warn("L44639 : Unable to transmitt roam request.");
                if (!request.hasCommandData(RoamTrxGroupMarker.class)) {
                    request.removeCommandData(RoamTrxGroupMarker.class);
                }
                // Ending as failure also runs incrementSweep and removes the barcode from the
                // registry.
                sendFailure(plftRequest);
            }
        } finally {
            barcodeLock.unlock(barcode);
        }
    }

    @Override
    public void restartRoam(ValidESLBarcode barcode, TransmissionPriority priority) {
        barcodeLock.lock(barcode);
        try {
            if (!roamRequests.containsKey(barcode)) {
                logger.debug("L44635 : {} ESL not registered for roaming", barcode);
                return;
            }

            PLFTRequest plftRequest = roamRequestStore.unschedule(barcode);
            if (plftRequest == null) {
                logger.debug("L44636 : {} Roaming currently in progress for ESL, no extra sweep performed.", barcode);
                return;
            }
            PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
            try {
                // Groups are loaded before the stage is touched, so when none are found the
                // request keeps its stage and is postponed; when they load, the stage goes back to
                // FAST sweep 1 while keeping the time it entered roaming.
                loadTrxGroups(data, plftRequest.getRequest());
                logger.debug("L44633 : {} Resetting roam stage.", barcode);
                // Reset stage to default fast level.
                data.configureRoam(RoamLevel.FAST, 1, data.getRoamStage().getEnteredRoaming());
                logger.debug("L44677 : {} Adjusting transmission prio to {}", barcode, priority);
                PLRequest request = plftRequest.getRequest();
                // Same once-only saving of the pre-override priority as in pingWithGroup.
                if (!request.hasCommandData(RoamSavedPriority.class)) {
                    request.addCommandData(new RoamSavedPriority(request.getPriority()));
                }
                request.setPriority(priority);
                transmitPing(plftRequest);
            } catch (TransmissionRequestAddException e) {
                logger.warn("L44638 : Unable to transmit roam request.");
                sendFailure(plftRequest);
            } catch (NoTrxGroupFoundException e) {
                logger.debug("L44637 : {} Unable to load trx groups for roaming. No active trx groups at this time. "
                        + "Trying again next fast roam sweep.", plftRequest.getBarcode());
                // Postponed requests are retried on the next sweep of any level.
                postponedRequests.add(plftRequest);
            }
        } finally {
            barcodeLock.unlock(barcode);
        }
    }

    /**
     * Marks the request READY and sends it to the first trx group in the data's list; the waiting
     * counter rises only after addRequestNoRetransmit returns, so a throwing add is not counted.
     */
    private void transmitPing(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
        plftRequest.setState(PLFTRequestState.READY);
        data.markReady();
        TrxGroup trxGroup = data.getFirstTrxGroup();
        plftRequest.setTrxGroup(trxGroup);
        logger.debug("L66067 : {} Roam: Transmitting roam ping in trx group {}", plftRequest.getBarcode(), trxGroup.toKeyString());
        transmissionRequestService.addRequestNoRetransmit(plftRequest);
        serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_ROAM,
                waitingCount.addAndGet(1));
    }

    /**
     * Sends the verification ping to the single trx group of the best response chosen by the data,
     * leaving the data's group list unchanged, and sets the done flag only after the add succeeds.
     * isDone is what handleAckResponse and handleNackResponse check to tell a verification
     * response from a ping response.
     */
    private void transmitVerification(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
        PLFTRequestDataRoam.ResponseInfoData info = data.selectBestResponse();
        plftRequest.setState(PLFTRequestState.READY);
        data.markReady();
        TrxGroup trxGroup = info.toSingleTrxGroup();
        plftRequest.setTrxGroup(trxGroup);
        logger.debug("L45848 : {} Roam: Transmitting roam verification ping in trx group {}", plftRequest.getBarcode(), trxGroup.toKeyString());
        transmissionRequestService.addRequestNoRetransmit(plftRequest);
        data.setDone(true);
        serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_ROAM,
                waitingCount.addAndGet(1));
    }

    // ---------------------------------------------------------------------------------------------
    // ---- Response procedures ----
    // ---------------------------------------------------------------------------------------------

    private void handleAckResponse(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
        TrxGroup currentTrxGroup = data.getFirstTrxGroup();
        logger.debug("L66065 : {} Response Roam: Ack Response in trx group: {}", plftRequest.getBarcode(), currentTrxGroup.toKeyString());
        // The ACK's response info is stored under the group just pinged, building the set of
        // responders that selectBestResponse later chooses from.
        data.putResponseInfo(currentTrxGroup, data.getResponseInfo());
        if (data.hasMultipleTrxGroups()) { // If Multiple run until all Tx-groups are processed.
            // Duplicate entries of the acked group are removed before deciding whether more groups
            // remain.
            data.removeDuplicateTrxGroups(currentTrxGroup);
            // Check if we really should care about multiple Trx Groups.
            if (data.shouldRespondAfterAck() && data.hasMultipleTrxGroups()) {
                logger.debug("L66066 : {} Roam: Not all trx groups has been processed.", plftRequest.getBarcode());
                // The acked group is dropped from the head so transmitPing, which always uses the
                // first group, targets the next one; with groups A, B and C and an ACK in A, the
                // next ping goes to B.
                data.removeFirstTrxGroup();
                transmitPing(plftRequest);
            } else {
                // Verification is sent only when the database still reports a verification ping as
                // needed and none has been sent in this cycle; otherwise the ACK finishes the
                // roam.
                if (hasPendingPl(plftRequest) && !data.isDone()) {
                    proceedToVerification(plftRequest);
                } else {
                    completeRoam(plftRequest);
                }
            }
        } else if (hasPendingPl(plftRequest) && !data.isDone()) {
            proceedToVerification(plftRequest);
        } else {
            completeRoam(plftRequest);
        }
    }

    /**
     * Asks the database whether this label still needs a verification ping; the answer decides
     * between verifying and completing after an ACK, and after a NACK once responses exist.
     */
    private boolean hasPendingPl(PLFTRequest plftRequest) {
        return PLDBManager.getInstance().needsVerificationPing(plftRequest.getBarcode());
    }

    private void proceedToVerification(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
        // The best response is chosen here only for the log line; transmitVerification chooses
        // again and sends to that group.
        PLFTRequestDataRoam.ResponseInfoData info = data.selectBestResponse();

        logger.debug("L65903 : {} Roam: Got PL ACK for PL in Roaming in trx group: {} ", plftRequest.getBarcode(), info
                .getTrxGroup().toKeyString());
        transmitVerification(plftRequest);
    }

    /**
     * Ends a successful roam. The stage is advanced first, so the response carries the stage as
     * left by incrementSweep; then the best response's info and trx group are attached, the stored
     * roam info is deleted, the transmission service is notified and the barcode leaves the
     * registry last.
     */
    private void completeRoam(PLFTRequest plftRequest) {
        incrementSweep(plftRequest);
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
        PLFTRequestDataRoam.ResponseInfoData info = data.selectBestResponse();
        logger.debug("L45849 : {} Roam: Got PL ACK for PL in Roaming verification in trx group: {} ", plftRequest
                .getBarcode(), plftRequest.getTrxGroup().toKeyString());
        PLFTResponse plftResponse = new PLFTResponse(plftRequest);
        plftResponse.setResponseInfoList(info.getResponseInfo());
        PLFTResponseDataRoam responseData = new PLFTResponseDataRoam(plftResponse, info.getTrxGroup());
        plftResponse.setResponseData(responseData);
        responseData.setRoamStage(data.getRoamStage());
        PLDBManager.getInstance().deleteRoamInfo(plftRequest.getBarcode());
        logger.info("L65904 : {} Roam: Sending ACK response to PL Subsystem.", plftRequest.getBarcode());
        transmissionRequestService.onResponseReceived(plftResponse);
        roamRequests.remove(plftRequest.getBarcode());
    }

    /**
     * Ends the roam without advancing the stage: the response has no trx group, is flagged as
     * roaming and carries the current stage, and the stored roam info is deleted as in
     * completeRoam.
     */
    private void sendNack(PLFTRequest plftRequest) {
        logger.debug("L44657 : {}, Sending NACK response.", plftRequest.getBarcode());
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
        PLFTResponse plftResponse = new PLFTResponse(true, plftRequest);
        PLFTResponseDataRoam responseDataRoam = new PLFTResponseDataRoam(plftResponse, null);
        plftResponse.setResponseData(responseDataRoam);
        plftResponse.setRoaming(true);
        responseDataRoam.setRoamStage(data.getRoamStage());
        PLDBManager.getInstance().deleteRoamInfo(plftRequest.getBarcode());
        transmissionRequestService.onResponseReceived(plftResponse);
        roamRequests.remove(plftRequest.getBarcode());
    }

    /**
     * Ends the roam after a PLFT timeout: the stage is advanced and the response is flagged as
     * timed out, while the stored roam info is not deleted here, unlike completeRoam and sendNack.
     */
    private void sendTimeout(PLFTRequest plftRequest) {
        logger.debug("L44560 : {} timed out. Sending Timeout response to PL Layer", plftRequest.getBarcode());
        incrementSweep(plftRequest);
        PLFTResponse plftResponse = new PLFTResponse(plftRequest);
        plftResponse.setTimedOut(true);
        transmissionRequestService.onResponseReceived(plftResponse);
        roamRequests.remove(plftRequest.getBarcode());
    }

    /**
     * Same as sendTimeout but flags the response as failed; used when a ping cannot be queued or a
     * frame state is not ACK or NACK.
     */
    private void sendFailure(PLFTRequest plftRequest) {
        logger.debug("L65944 : {} failed. Reporting failure to PL layer.", plftRequest.getBarcode());
        incrementSweep(plftRequest);
        PLFTResponse plftResponse = new PLFTResponse(plftRequest);
        plftResponse.setFailed(true);
        transmissionRequestService.onResponseReceived(plftResponse);
        roamRequests.remove(plftRequest.getBarcode());
    }

    private void handleNackResponse(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        // No PL at targeted trx group, retransmit if multiple trx groups exist.
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
        logger.debug("L65908 : {} Response Roam: Nack Response in trx group: {}", plftRequest.getBarcode(),
                plftRequest.getTrxGroup().toKeyString());

        // So if this is the ping stage or verification stage and Data has Multiple trx groups, do
        // one more, otherwise just move the PL
        if (data.hasMultipleTrxGroups()) { // If Multiple run until all Tx-groups are processed For Ping & Verification
            logger.debug("L66068 : {} Roam: Not all trx groups has been processed.", plftRequest.getBarcode());
            // As on the ACK path, the NACKed head group is dropped and the next one is pinged;
            // this also happens while verifying, so a verification NACK with groups left goes on
            // with a plain ping.
            data.removeFirstTrxGroup();
            transmitPing(plftRequest);
        } else {
            if (!data.hasResponses()) { // Has no ACKs, move on to next roaming.
                // No group answered: the stage is advanced, priorities restored, and the request
                // parked at its new level until that level is swept.
                resetRoamStage(plftRequest, data);
                scheduleRoam(plftRequest);
            } else {
                // When responses exist and no verification is needed, the roam completes on the
                // best ACK even though this last group NACKed.
                if (!hasPendingPl(plftRequest)) {
                    completeRoam(plftRequest);
                } else {
                    if (!data.isDone()) {
                        proceedToVerification(plftRequest);
                    } else {
                        logger.debug("L45850 : {} Roam: Verification ping failed in trx group: {}",
                                plftRequest.getBarcode(),
                                plftRequest.getTrxGroup().toKeyString());
                        PLDBManager.getInstance().resetVerificationPing(plftRequest.getBarcode());
                        // Verification failed in this trx group, drop it from the responses.
                        data.removeTrxGroupFromResponses(plftRequest.getTrxGroup());
                        // With responders left, transmitVerification selects the best remaining
                        // one and sends to it.
                        if (data.hasResponses())
                            transmitVerification(plftRequest);
                        else {
                            // Had a response to verify, but response not acked, move to next sweeps on the other
                            // responses.
                            resetRoamStage(plftRequest, data);
                            // Once every responder has been dropped, the request is rescheduled
                            // like a roam with no ACK at all.
                            scheduleRoam(plftRequest);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the next roam stage: clears the group list, advances the stage, drops a
     * RoamAfterInteractiveLink priority to Roaming unless raised, then restores any priority saved
     * by pingWithGroup or restartRoam. The restore runs last, so a saved priority wins; a request
     * raised from Roaming by restartRoam returns to Roaming here.
     */
    private void resetRoamStage(PLFTRequest plftRequest, PLFTRequestDataRoam data) {
        data.clearTrxGroups();
        incrementSweep(plftRequest);
        logger.info("L65990 : {} Roam stage changed to Stage: {} ", plftRequest.getBarcode(), data.getRoamStage());
        if (plftRequest.getRequest().getPriority() == TransmissionPriority.RoamAfterInteractiveLink) {
            logger.debug("L44585 : {} Resetting roam prio to Roaming", plftRequest.getBarcode());
            plftRequest.getRequest().setPriorityUnlessRaised(TransmissionPriority.Roaming);
        }
        if (plftRequest.getRequest().hasCommandData(RoamSavedPriority.class)) {
            TransmissionPriority prio = plftRequest.getRequest().removeCommandData(RoamSavedPriority.class)
                    .getPriority();
            plftRequest.getRequest().forcePriority(prio);
            logger.debug("L44683 : {} Resetting roam prio to {}", plftRequest.getBarcode(), prio);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ---- Scheduling & sweeping ----
    // ---------------------------------------------------------------------------------------------

    private void scheduleRoam(PLFTRequest plftRequest) {
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
        RoamStage roamStage = data.getRoamStage();
        // The request is parked under its current roam level, then the next run time of that level
        // is logged.
        roamRequestStore.schedule(plftRequest, roamStage.getRoamLevel());
        RoamScheduler.logNextRoamTime(schedulerStore, roamStage.getRoamLevel());
        logger.debug("L65912 : {} Scheduling Roaming in: {} ", plftRequest.getBarcode(),
                data.getRoamStage());
    }

    /**
     * Reloads the group list on every sweep, so groups that changed since the last cycle are used,
     * then pings the first group; a failed add ends the roam as a failure and an empty group list
     * postpones it.
     */
    private void sweepRequest(PLFTRequest plftRequest) {
        logger.debug("L66069 : {} Roam: Starting roam sweep", plftRequest.getBarcode());
        PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
        try {
            loadTrxGroups(data, plftRequest.getRequest());
            transmitPing(plftRequest);
        } catch (TransmissionRequestAddException e) {
            //Request was not possible to transmit at the moment, simply mark as failed and try again later
            logger.warn("L65928 : Unable to transmitt roam request.");
            sendFailure(plftRequest);
        } catch (NoTrxGroupFoundException e) {
            logger.debug("L66093 : {} Unable to load trx groups for roaming. No active trx groups at this time. "
                    + "Trying again next fast roam sweep.", plftRequest.getBarcode());
            postponedRequests.add(plftRequest);
        }
    }

    /**
     * Builds a snapshot of every registered request with its roam level and sweep; an error
     * reading one request's stage becomes that entry's stack trace, and an error anywhere else
     * replaces the whole result with a stack trace.
     */
    @Override
    public DiagnosticsInfoRoamArbitrator getDiagnostics() {
        try {
            DiagnosticsInfoRoamArbitrator returnData = new DiagnosticsInfoRoamArbitrator();

            // Iterates the registry without barcode locks; ConcurrentHashMap iteration does not
            // throw on concurrent change and may or may not show entries changed meanwhile.
            roamRequests.values().forEach(plftRequest -> {
                DiagnosticsInfoPLFTRequest diagnosticsInfoPLFTRequest = plftRequest.getDiagnosticsInfo();
                PLFTRequestDataRoam data = PLFTRequestDataFactory.getData(plftRequest);
                try {
                    DiagnosticsInfoRoamStatus diagnosticsInfoRoamStatus = new DiagnosticsInfoRoamStatus(
                                data.getRoamStage().getRoamLevel(), data.getRoamStage().getRoamSweep());
                    returnData.addRoamInfo(plftRequest.getBarcode().getBarcode(), diagnosticsInfoPLFTRequest,
                                diagnosticsInfoRoamStatus);
                } catch (RuntimeException e) {
                    returnData.addRoamInfo(plftRequest.getBarcode().getBarcode(), diagnosticsInfoPLFTRequest,
                                new DiagnosticsInfoRoamStatus(ExceptionUtils.getFullStackTrace(e)));
                }
            });
            return returnData;
        } catch (RuntimeException e) {
            return new DiagnosticsInfoRoamArbitrator(ExceptionUtils.getFullStackTrace(e));
        }
    }

    /**
     * Builds the list of trx groups to ping. A request whose roam command data names LINK as the
     * NACKed command gets only the groups the service returns for its barcode and LINK; any other
     * request gets every trx group. Both are copied into a new ArrayList because removeIf changes
     * the list below.
     */
    private void loadTrxGroups(PLFTRequestDataRoam data, PLRequest request) throws NoTrxGroupFoundException {
        List<TrxGroup> allTrxGroups;
        Optional<RoamCommandData> commandData = request.findCommandData(RoamCommandData.class);
        if (commandData.isPresent() && commandData.get().getNackedCommand() == PLRequestType.LINK) {
            allTrxGroups =
                    new ArrayList<>(trxGroupService
                            .getTrxGroupsFor(data.getPlftRequest().getBarcode(), commandData.get().getNackedCommand()));
        } else {
            allTrxGroups = new ArrayList<>(trxGroupService.getAllTrxGroups());
        }

        SystemParameterInternal systemParameterService = PricerApplicationContextHolder
                .getBean(SystemParameterInternal.class);

        // With single-basestation roaming enabled, only groups whose basestation name matches that
        // of the request's current trx group are kept, falling back to the PL request's trx group
        // when the PLFT request has none.
        if (systemParameterService.getBoolean(SystemParameters.SINGLE_BASESTATION_ROAM)) {
            //UseSingleRoaming Enabled, remove all other TrxGroups
            allTrxGroups.removeIf(trxGroup -> {
                TrxGroup trxGroupFromData = data.getPlftRequest().getTrxGroup();
                if (trxGroupFromData == null) {
                    trxGroupFromData = data.getPlftRequest().getRequest().getTrxGroup();
                }
                return !trxGroup.getBasestation().getName().equals(trxGroupFromData.getBasestation().getName());
            });

        }
        // An empty list leaves the data's previous groups untouched and throws; registerRequest,
        // restartRoam and sweepRequest all answer this by postponing the request.
        if (allTrxGroups.isEmpty() ) {
            //Not able to transmit this request, retry later instead
            throw new NoTrxGroupFoundException("No trx groups exists");
        }
        data.setTrxGroups(allTrxGroups);
    }
}
