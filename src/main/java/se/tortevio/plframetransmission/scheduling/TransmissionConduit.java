/*
 * Queues transmission requests for one protocol and transceiver group, decides when and at what
 * priority the conduit needs airtime, and hands ready requests to a collector through
 * RequestsIterator. Requests enter an undrained queue through addRequest and are moved in batches
 * of up to five into a sorted set, after a false-ack adjustment. The iterator walks a snapshot of
 * that sorted set and may sleep on a semaphore that addRequest releases. One reentrant lock guards
 * both collections and the scheduling priority. Two atomic flags let addRequest and ageAllRequests
 * interrupt an iteration in progress. The frame-generation methods record the last wake-up
 * duration, and readiness checks use it to treat requests as ready that much earlier.
 */
package se.tortevio.plframetransmission.scheduling;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTime;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTransmissionConduit;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.IFalseAckStats;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestState;
import se.tortevio.plframetransmission.wakeup.WakeUpFrameGenerator;
import se.tortevio.plframetransmission.wakeup.WakeUpSpecification;
import se.tortevio.plframetransmission.wakeup.WakeupFrames;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;
import se.tortevio.pricerlabel.request.PriorityOwner;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Registered with each added request through setNext, so priority changes on that request come
 * back through changePriority.
 */
public class TransmissionConduit extends PriorityChangeDecider {

    private static final Logger logger = LogManager.getLogger(TransmissionConduit.class);

    /**
     * Read and written only under rwLock. While it is null, batches are moved into the sorted set
     * without any false-ack adjustment.
     */
    private IFalseAckStats falseAckStats = null;
    /**
     * Guards only falseAckStats. The queues use the separate lock, so setting the stats never
     * waits on scheduling work.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Requests that were added but not yet drained. The iterator does not see them until
     * drainBatch moves them into sortedRequests.
     */
    private final TransmissionRequestQueue requestQueue = new TransmissionRequestQueue();
    /**
     * Drained requests. RequestsIterator works on a copy of this set, so it can be changed under
     * lock while an iteration is in progress.
     */
    private final TreeSet<PLFTRequest> sortedRequests = new TreeSet<>();
    /**
     * Reentrant, so locked private helpers such as evaluateRequest and invalidateFor can be called
     * from methods that already hold it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Starts with no permits. addRequest is the only place that releases one, which wakes an
     * iterator sleeping in tryAcquire before its timeout.
     */
    private final Semaphore semaphore = new Semaphore(0);

    /**
     * Set by ageAllRequests and cleared by the next hasNext, which then returns false. While it is
     * set, further aging calls return at once.
     */
    private final AtomicBoolean agingRequested = new AtomicBoolean(false);
    /**
     * Set when addRequest sees a request more important than leastPriority. The next hasNext
     * clears it and drains the queue down to drainPriority.
     */
    private final AtomicBoolean higherPrioAdded = new AtomicBoolean(false);

    /**
     * Priority of the last element in sortedRequests, or NeverTransmit when that set is empty or
     * was reset.
     */
    private volatile TransmissionPriority leastPriority = TransmissionPriority.NeverTransmit;
    private volatile TransmissionPriority drainPriority = TransmissionPriority.NeverTransmit;

    private final ProtocolSpecification protocolSpecification;
    private final TrxGroup trxGroup;
    private final BasestationTypes basestationType;

    /**
     * Volatile so getSchedulingPriority can read it without the lock. recalcPriority replaces the
     * object whenever it is due.
     */
    private volatile TransmissionSchedulingPriority schedulingPriority = new TransmissionSchedulingPriority();
    private final Frame wakeUpFrame;
    /**
     * Wake-up time of the last generated wake-up, extended by generateExtendedWakeupFrames.
     * offsetTime subtracts it so requests count as ready that much sooner.
     */
    private int wakeupDurationMs = 0;
    /**
     * Reset by generateFrames and then summed from the same wake-up times as wakeupDurationMs.
     * Another conduit's countFramesNeeded subtracts it.
     */
    private int totalFrames = 0;
    /**
     * Last priority other than NeverTransmit that recalcPriority reported. It is left untouched
     * while the conduit reports NeverTransmit.
     */
    private TransmissionPriority lastPriority;

    private final PricerLabelTimelineService timelineService;

    /**
     * The trxGroup must already have a basestation with a type, because the basestation type is
     * read here. The stop frame is built once per protocol.
     */
    public TransmissionConduit(ProtocolSpecification protocolSpecification, TrxGroup trxGroup, PricerLabelTimelineService service) {
        this.protocolSpecification = protocolSpecification;
        this.basestationType = trxGroup.getBasestation().getType().getBsType();

        wakeUpFrame = WakeUpFrameGenerator.buildStopFrame(protocolSpecification);
        this.trxGroup = trxGroup;
        this.timelineService = service;
    }

    /**
     * Drain all undrained requests from the queue and set priority to NeverTransmit.
     *
     * @return the drained requests.
     */
    public List<PLFTRequest> drainRequests() {
        final ArrayList<PLFTRequest> requests = new ArrayList<>();
        lock.lock();
        try {

            // Only the undrained queue is emptied. Requests already moved into sortedRequests stay
            // and are not returned.
            requestQueue.drainAll(requests);

            leastPriority = TransmissionPriority.NeverTransmit;
            drainPriority = TransmissionPriority.NeverTransmit;

            schedulingPriority.setPriority(TransmissionPriority.NeverTransmit);
        } finally {
            lock.unlock();
        }
        return requests;
    }

    /**
     * Returns the smallest getId() found in either collection, or Long.MAX_VALUE when both are
     * empty.
     */
    public long nextRecalcTime() {
        long nextRecalcTime = Long.MAX_VALUE;
        lock.lock();
        try {
            for (PLFTRequest runnable : requestQueue) {
                if (runnable.getId() < nextRecalcTime) {
                    nextRecalcTime = runnable.getId();
                }
            }

            for (PLFTRequest runnable : sortedRequests) {
                if (runnable.getId() < nextRecalcTime) {
                    nextRecalcTime = runnable.getId();
                }
            }
        } finally {
            lock.unlock();
        }
        return nextRecalcTime;
    }

    /**
     * Each call starts a new iterator on a fresh snapshot. All iterators share this conduit's
     * aging and higher-priority flags, so the first hasNext that sees a flag clears it.
     */
    public RequestsIterator requestsIterator() {
        return new RequestsIterator();
    }

    public Priority currentPriority() {
        lock.lock();
        try {
            return recalcPriority();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callers must hold lock. When the priority is due, a fresh TransmissionSchedulingPriority is
     * filled by isRequestReady, which either sets the priority of a ready request or records the
     * earliest future ready time, scanning drained requests first and then undrained ones.
     */
    private Priority recalcPriority() {
        if (schedulingPriority.isDue()) {
            schedulingPriority = new TransmissionSchedulingPriority();
            // Stops at the first drained request that is ready. Requests before it only update the
            // earliest ready time.
            for (PLFTRequest runnable : sortedRequests) {
                if ((isRequestReady(runnable))) {
                    break;
                }
            }
            for (PLFTRequest runnable : requestQueue) {
                // The undrained scan also stops once a request is no more important than the
                // priority already found, because a later request cannot raise it.
                if (runnable.getRequest().getPriority().compareTo(schedulingPriority.getPriority()) >= 0
                        || (isRequestReady(runnable))) {
                    break;
                }
            }
        }

        // NeverTransmit means no request was ready, and the reported best time is then the
        // earliest ready time recorded.
        boolean needsTransmission = schedulingPriority.getPriority() != TransmissionPriority.NeverTransmit;
        Priority priority = new Priority(needsTransmission, schedulingPriority.getPriority(), schedulingPriority.getBestTime());

        if (schedulingPriority.getPriority() != TransmissionPriority.NeverTransmit) {
            lastPriority = schedulingPriority.getPriority();
        }

        logger.trace("L44382 : Conduit {} reports prio: {}", this, priority);
        return priority;
    }

    @Override
    public void changePriority(Object key, TransmissionPriority adjustedPriority, PriorityOwner newPriorityOwner) {
        // Keys of any other type are ignored, so no lock is taken for them.
        if (!(key instanceof PLFTRequest)) return;

        PLFTRequest runnable = (PLFTRequest) key;
        lock.lock();
        try {
            if (requestQueue.contains(runnable)) {
                // The request is taken out before its priority changes and put back after, so the
                // sorted collection places it by its new priority instead of its old position.
                requestQueue.remove2(runnable);
                newPriorityOwner.setPriority(adjustedPriority);
                requestQueue.add2(runnable);
                // Forces a full recalculation at the next currentPriority, because the changed
                // request may have been the one that set the current priority.
                schedulingPriority.force();

            } else if (sortedRequests.contains(runnable)) {
                sortedRequests.remove(runnable);
                newPriorityOwner.setPriority(adjustedPriority);
                sortedRequests.add(runnable);
                schedulingPriority.force();
            }
        } finally {
            lock.unlock();
        }
    }

    public void addRequest(PLFTRequest runnable) throws TransmissionRequestAddException {
        // Checked before locking. Requests that no longer need processing are rejected with an
        // exception and are never queued.
        if (!runnable.getState().isPending()) {
            logger.debug(
                    "L44282 : {} Trying to add PLFTRequest id: {} which does not need further processing, failing request.",
                    runnable.getBarcode(), runnable.getId());
            throw new TransmissionRequestAddException("Trying to add PLFTRequest which does not need further processing, failing request.");
        }

        lock.lock();
        try {
            requestQueue.add2(runnable);
            // May raise the scheduling priority right away without waiting for a full
            // recalculation.
            evaluateRequest(runnable);

            logger.debug("L44269 : {} PLFTRequest id: {} added to conduit {}/{}, priority: {}.",
                    runnable.getBarcode(), runnable.getId(), trxGroup.toKeyString(), protocolSpecification.toString(), runnable.getRequest().getPriority());

            TransmissionPriority priority = runnable.getRequest().getPriority();

            // Only a request more important than the least important drained request triggers an
            // early drain. With leastPriority at NeverTransmit, no iterator snapshot is holding
            // drained requests.
            if (leastPriority != TransmissionPriority.NeverTransmit && priority.compareTo(leastPriority) < 0) {
                // drainPriority only moves to a value that compares greater. drainToPriority then
                // drains every queued head that compares less than or equal to it.
                if (priority.compareTo(drainPriority) > 0) {
                    drainPriority = priority;
                }
                logger.debug(
                        "L44360 : {} Request more important than current least. Request prio: {}, least: {}",
                        runnable.getBarcode(), runnable.getRequest().getPriority(), leastPriority);
                higherPrioAdded.set(true);
            }

            // Released after the request is queued, so a woken iterator finds it when it drains.
            semaphore.release();
            runnable.setNext(this);
        } finally {
            lock.unlock();
        }
    }

    /**
     * A request is in at most one of the two collections. The sorted set is tried first and the
     * queue only if that removal fails.
     */
    public void removeRequest(PLFTRequest runnable) {
        lock.lock();
        try {
            runnable.setNext((PriorityChangeDecider) null);
            logger.debug("L44265 : {} PLFTRequest id: {} removed from conduit.",
                    runnable.getBarcode(), runnable.getId());

            if (!sortedRequests.remove(runnable)) {
                requestQueue.remove2(runnable);
            }

            // Recomputed from the sorted set, because the removed request may have been its last
            // element.
            if (sortedRequests.isEmpty()) {
                leastPriority = TransmissionPriority.NeverTransmit;
            } else {
                leastPriority = sortedRequests.last().getRequest().getPriority();
            }

            invalidateFor(runnable);
        } finally {
            lock.unlock();
        }
    }

    public void invalidatePriority() {
        lock.lock();
        try {
            schedulingPriority.force();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Mark priority as due if the removed runnable had priority equal or higher than scheduled priority set.
     */
    private void invalidateFor(PLFTRequest runnable) {
        lock.lock();
        try {
            // Nothing to do when a recalculation is already pending or the removed request
            // compared greater than the scheduled priority, since it could not have set that
            // priority.
            if (schedulingPriority.isDue()
                    || runnable.getRequest().getPriority().compareTo(schedulingPriority.getPriority()) > 0) {
                return;
            }
            schedulingPriority.force();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Check if newly added runnable is able to set scheduled priority that is higher than current priority set.
     */
    private void evaluateRequest(PLFTRequest runnable) {
        lock.lock();
        try {
            // Skipped when a recalculation is pending anyway, or when the new request is not more
            // important than the current priority.
            if (schedulingPriority.isDue() ||
                    runnable.getRequest().getPriority().compareTo(schedulingPriority.getPriority()) >= 0) {
                return;
            }
            isRequestReady(runnable);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true and sets the scheduling priority when the request is ready. Otherwise it
     * records the offset ready time, and returns false. Complete requests are ignored.
     */
    private boolean isRequestReady(PLFTRequest runnable) {
        PLFTRequestData.FrameReadyState state = runnable.getData().getFrameReadyState(System.currentTimeMillis());
        if (state.isProcessingComplete()) return false;

        // Example: whenReady is now+300 and wakeupDurationMs is 500, so the offset time is now-200
        // and the request already counts as ready.
        if (state.isReady() || offsetTime(state.getWhenReady()) < System.currentTimeMillis()) {
            schedulingPriority.setPriority(runnable.getRequest().getPriority());
            return true;
        } else {
            schedulingPriority.updateEarliest(offsetTime(state.getWhenReady()), runnable.getRequest().getPriority());
            return false;
        }
    }

    /**
     * Moves a ready time earlier by the duration of the last generated wake-up.
     */
    private long offsetTime(long readyTime) {
        // Example: with readyTime 10000 and wakeupDurationMs 1500, the result is 8500.
        return readyTime - wakeupDurationMs;
    }

    /**
     * Writes under the write lock so that applyFalseAck, which copies the reference under the read
     * lock, sees either the old or the new statistics.
     */
    public void setFalseAckStats(IFalseAckStats falseAckStats) {
        writeLock.lock();
        try {
            this.falseAckStats = falseAckStats;
        } finally {
            writeLock.unlock();
        }
        logger.debug("D26426 : Start handling false acks in TC.");
    }

    /**
     * Sum of undrained and drained requests, read together under one lock.
     */
    public long countRequests() {
        lock.lock();
        try {
            return requestQueue.size() + sortedRequests.size();
        } finally {
            lock.unlock();
        }
    }

    public boolean hasRequests() {
        lock.lock();
        try {
            return !requestQueue.isEmpty() || !sortedRequests.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the current scheduling priority.
     */
    public TransmissionPriority getSchedulingPriority() {
        // Reads the volatile field without the lock. The value may be stale until the next
        // recalcPriority.
        return schedulingPriority.getPriority();
    }

    @Override
    public String toString() {
        return "TransmissionConduit [protocol="
                + StringUtils.rightPad(protocolSpecification.name() + ",", 14) + " trxGroup="
                + trxGroup.toKeyString() + "]";
    }

    public void ageAllRequests() {
        // Only one aging runs until an iterator's hasNext consumes the flag.
        if (!agingRequested.compareAndSet(false, true)) {
            return;
        }
        final ArrayList<PLFTRequest> requests;

        lock.lock();
        try {
            if (logger.isDebugEnabled() && (!requestQueue.isEmpty() || !sortedRequests.isEmpty())) {
                logger.debug("L67117 : Faulty Basestation {} found. Aging all contained requests.",
                        trxGroup.getBasestation().getName());
            }

            requests = new ArrayList<>();

            // Both collections are emptied under the lock, and the requests are collected into a
            // local list.
            requestQueue.drainAll(requests);
            requests.addAll(sortedRequests);

            sortedRequests.clear();
        } finally {
            lock.unlock();
        }

        // Aging timeouts run after the lock is released, so their work does not block addRequest
        // or the iterator.
        requests.forEach(r -> r.getData().handleAgingTimeout());
    }

    /**
     * Checks only undrained requests. An empty queue, or one whose requests all have a priority in
     * prios, yields true.
     */
    public boolean allInPriorities(EnumSet<TransmissionPriority> prios) {
        lock.lock();
        try {
            for (PLFTRequest request : requestQueue) {
                if (prios.contains(request.getRequest().getPriority())) {
                    continue;
                }
                return false;
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Iterate through all requests, time out the active ones and remove them.
     */
    public void expireRequests() {
        lock.lock();
        try {
            // Each collection is handled separately. Removal goes through each iterator so the
            // walk can continue past removed requests.
            expireEach(requestQueue.iterator());
            expireEach(sortedRequests.iterator());
        } finally {
            lock.unlock();
        }
    }

    private void expireEach(Iterator<PLFTRequest> iterator) {
        for (; iterator.hasNext(); ) {
            expireRequest(iterator, iterator.next());
        }
    }

    private void expireRequest(Iterator<PLFTRequest> iterator, PLFTRequest request) {
        try {
            // Only active requests are timed out and nacked. Requests in any other state stay in
            // their collection.
            if (request.executeIfState(PLFTRequestState::isActive, () -> {
                request.setState(PLFTRequestState.TIMED_OUT);
                request.sendNack();
            }).isExecuted()) {
                iterator.remove();
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and that request is left in place.
            logger.debug("L44415 : {} Should never happen!", request.getBarcode());
        }
    }

    public DiagnosticsInfoTransmissionConduit getDiagnostics() {
        String err = null;
        Priority plftPriority;
        // The lock is held across both try blocks and released by the final finally, so the
        // priority and the request lists come from one consistent state.
        lock.lock();
        try {
            // Read while holding lock. Any failure is turned into a NeverTransmit placeholder
            // with needsRecalcAt -1 and a stack trace, so diagnostics are still produced.
            plftPriority = recalcPriority();
        } catch (RuntimeException e) {
            plftPriority = new Priority(false, TransmissionPriority.NeverTransmit, -1);
            err = ExceptionUtils.getStackTrace(e);
        }
        try {
            // Identity hash codes let diagnostics tell the lock and semaphore instances apart.
            DiagnosticsInfoTransmissionConduit diagnostics = new DiagnosticsInfoTransmissionConduit(
                    protocolSpecification.toString(),
                    System.identityHashCode(rwLock),
                    System.identityHashCode(readLock),
                    System.identityHashCode(writeLock),
                    System.identityHashCode(lock),
                    System.identityHashCode(semaphore),
                    agingRequested.get(),
                    higherPrioAdded.get(),
                    leastPriority,
                    drainPriority,
                    plftPriority.isNeedsTransmission(),
                    plftPriority.getPrio(),
                    new DiagnosticsInfoTime(plftPriority.getNeedsRecalcAt()),
                    trxGroup.toKeyString()
            );
            diagnostics.setPrioErrorInfo(err);
            sortedRequests.forEach(requestIndex -> diagnostics.addDrainedRequest(requestIndex.getDiagnosticsInfo()));
            diagnostics.setUndrainedRequests(requestQueue.getDiagnostics());
            return diagnostics;
        } catch (RuntimeException e) {
            // If building the report fails, only the stack trace is returned, and the lock is
            // still released by the finally block.
            return new DiagnosticsInfoTransmissionConduit(ExceptionUtils.getFullStackTrace(e));
        } finally {
            lock.unlock();
        }
    }

    public List<Frame> generateFrames(Basestation basestation) {
        // Each new wake-up restarts the count. The extended wake-up adds to it afterwards.
        totalFrames = 0;
        // Only undrained requests decide whether a flash-LED wake-up is built.
        Collection<PLRequest> plRequests = requestQueue.getFlashLedRequests();
        return plRequests.isEmpty() ? generateRegularWakeupFrames(basestation) :
                generateFlashWakeupFrames(plRequests, basestation);
    }

    public List<Frame> generateExtendedWakeupFrames(int extensionFrames) {
        logger.debug("L46243 : Generating frames for extended broadcast wakeup");
        WakeupFrames extension = WakeUpFrameGenerator.getWakeupExtension(protocolSpecification, extensionFrames);
        // Both totals grow by the extension's wake-up time. Example: a regular wake-up of 2000 and
        // an extension of 500 give 2500 for both.
        wakeupDurationMs += extension.getWakeUpTime();
        totalFrames += extension.getWakeUpTime();
        return extension.getFrames();
    }

    private List<Frame> generateRegularWakeupFrames(Basestation basestation) {
        logger.debug("A45677 : Generating frames for regular broadcast wakeup");
        WakeupFrames frames = WakeUpFrameGenerator.getWakeupFrames(protocolSpecification, Collections.emptyList(),
                new WakeUpSpecification(WakeUpFrameGenerator.WakeupType.REGULAR, null), basestation.supportsMultipad());
        // Replaces the duration rather than adding to it, so offsetTime always reflects the
        // current wake-up.
        wakeupDurationMs = frames.getWakeUpTime();
        totalFrames += frames.getWakeUpTime();
        return frames.getFrames();
    }

    private List<Frame> generateFlashWakeupFrames(Collection<PLRequest> plRequests, Basestation basestation) {
        // Every LED request must carry LED command data, or a PricerRuntimeException ends frame
        // generation. Only requests with a positive rounded time are addressed.
        List<ValidESLBarcode> barcodes = plRequests.stream().filter(plRequest -> plRequest.findCommandData(PLRequestTypeDataLED.class)
                .orElseThrow(() -> new PricerRuntimeException("No LED request data available."))
                .getRoundedTime() > 0)
                .map(PLRequest::getBarcode).collect(Collectors.toList());
        logger.debug(
                "A45678 : Generating frames for addressed realtime flash wakeup: {}",
                barcodes.stream().map(ValidESLBarcode::getBarcode).collect(Collectors.toList()));
        // The LED mode comes from the first request only and is applied to the whole wake-up.
        FlashLedStatsJob.LedMode ledMode = plRequests.iterator().next().findCommandData(PLRequestTypeDataLED.class)
                .orElseThrow(() -> new PricerRuntimeException("Expected LED command data not found."))
                .isStrongLed() ? FlashLedStatsJob.LedMode.STRONG : FlashLedStatsJob.LedMode.WEAK;
        WakeUpFrameGenerator.WakeupType wakeupType = determineWakeupType(plRequests);
        WakeUpSpecification spec = new WakeUpSpecification(wakeupType, ledMode);
        WakeupFrames wakeupFrames = WakeUpFrameGenerator.getWakeupFrames(protocolSpecification, barcodes, spec, basestation.supportsMultipad());

        Collection<ValidESLBarcode> flashOnWakeup = wakeupFrames.getFlashOnWakeupBarcodes();
        // Labels that flash on wake-up are given a delay of half the wake-up time. For example, a
        // wake-up of 3000 gives a delay of 1500.
        int flashDelayMs = wakeupFrames.getWakeUpTime()/2;
        flashOnWakeup.forEach(barcode -> {
            timelineService.addFlashOnWakeup(barcode, spec.getLedMode() == FlashLedStatsJob.LedMode.STRONG, flashDelayMs);
        });

        wakeupDurationMs = wakeupFrames.getWakeUpTime();
        totalFrames += wakeupFrames.getWakeUpTime();
        return wakeupFrames.getFrames();
    }

    /**
     * FLASH_OFF when no request has a positive rounded flash time. Otherwise FLASH_AFTER_WAKEUP if
     * any request lacks FLASHING_LED or D2, and FLASH_DURING_WAKEUP if all have both.
     */
    private WakeUpFrameGenerator.WakeupType determineWakeupType(Collection<PLRequest> plRequests) {
        boolean anyFlashRequests = plRequests.stream().anyMatch(plRequest -> plRequest.findCommandData(PLRequestTypeDataLED.class)
                .orElseThrow(() -> new PricerRuntimeException("Expected LED command data not found."))
                .getRoundedTime() > 0);
        if (!anyFlashRequests) {
            return WakeUpFrameGenerator.WakeupType.FLASH_OFF;
        }
        // All requests are checked here, including those with a rounded time of zero.
        boolean anyCannotFlash = plRequests.stream().anyMatch(plRequest -> !plRequest.hasFeature2(EslFeature.FLASHING_LED, plRequest.getBarcode()) || !canFlashDuringWakeup(plRequest));
        return anyCannotFlash ? WakeUpFrameGenerator.WakeupType.FLASH_AFTER_WAKEUP : WakeUpFrameGenerator.WakeupType.FLASH_DURING_WAKEUP;
    }

    /**
     * True when the request's barcode reports feature D2. Without it, flashing is deferred until
     * after the wake-up.
     */
    private boolean canFlashDuringWakeup(PLRequest plRequest) {
        return plRequest.hasFeature2(EslFeature.D2, plRequest.getBarcode());
    }

    /**
     * Immutable result of a priority calculation. needsTransmission is true exactly when prio is
     * not NeverTransmit, except in the diagnostics fallback, which uses false with NeverTransmit.
     */
    public static class Priority {
        private final boolean needsTransmission;
        private final TransmissionPriority prio;
        /**
         * Best time taken from the scheduling priority, or -1 in the diagnostics fallback.
         */
        private final long needsRecalcAt;

        @Override
        public String toString() {
            // needsRecalcAt is shown both as a date and as its raw millisecond value.
            return "Priority{" +
                    //pad to show alignment in logs.
                    "needsTransmission=" + StringUtils.rightPad(needsTransmission + ",", 6) +
                    " prio=" + prio +
                    ", needsRecalcAt=" + new Date(needsRecalcAt) + "/" + needsRecalcAt +
                    '}';
        }

        @ConstructorProperties({"needsTransmission", "prio", "needsRecalcAt"})
        public Priority(boolean needsTransmission, TransmissionPriority prio, long needsRecalcAt) {
            this.needsTransmission = needsTransmission;
            this.prio = prio;
            this.needsRecalcAt = needsRecalcAt;
        }

        public boolean isNeedsTransmission() {
            return this.needsTransmission;
        }

        public TransmissionPriority getPrio() {
            return this.prio;
        }


        public long getNeedsRecalcAt() {

            return this.needsRecalcAt;
        }


        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Priority)) return false;
            final Priority other = (Priority) o;
            // canEqual lets a subclass refuse equality with a plain Priority, keeping equals
            // symmetric.
            if (!other.canEqual(this)) return false;
            if (this.isNeedsTransmission() != other.isNeedsTransmission()) return false;
            final Object this$prio = this.getPrio();
            final Object other$prio = other.getPrio();
            if (this$prio == null ? other$prio != null : !this$prio.equals(other$prio)) return false;
            if (this.getNeedsRecalcAt() != other.getNeedsRecalcAt()) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof Priority;
        }


        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isNeedsTransmission() ? 79 : 97);
            final Object $prio = this.getPrio();
            result = result * PRIME + ($prio == null ? 43 : $prio.hashCode());
            final long $needsRecalcAt = this.getNeedsRecalcAt();
            // Folds the 64-bit time into an int by XOR-ing its high and low halves.
            result = result * PRIME + (int) ($needsRecalcAt >>> 32 ^ $needsRecalcAt);
            return result;
        }
    }

    /**
     * Compares by reference, not by equals.
     */
    public boolean isProtocol(ProtocolSpecification protocolSpecification) {
        return this.protocolSpecification == protocolSpecification;
    }

    /**
     * True when no argument matches, including when no protocols are passed.
     */
    public boolean isNotOneOf(ProtocolSpecification... protocols) {
        return Arrays.stream(protocols).noneMatch(this::isProtocol);
    }

    public ProtocolSpecification getProtocolSpecification() {
        return protocolSpecification;
    }

    public TrxGroup getTrxGroup() {
        return trxGroup;
    }

    public Frame getWakeUpFrame() {
        return wakeUpFrame;
    }

    public int getWakeupDurationMs() {
        return wakeupDurationMs;
    }

    public int getTotalFrames() {
        return totalFrames;
    }

    public TransmissionPriority getLastPriority() {
        return lastPriority;
    }

    /**
     * Not thread-safe by itself. It is meant to be driven by one collector thread and synchronizes
     * with producers through the conduit's lock, semaphore and flags.
     */
    public class RequestsIterator implements Iterator<PLFTRequest> {

        /**
         * Upper bound on how many queued requests one drainBatch moves into the sorted set.
         */
        private static final int BATCH_SIZE = 5;
        private PeekingIterator<PLFTRequest> drainIterator;
        /**
         * Snapshot copy of sortedRequests. drainIterator walks it without the lock.
         */
        private List<PLFTRequest> pendingRequests;
        /**
         * Earliest time a seen request becomes ready. Long.MAX_VALUE means none is known.
         */
        private long nextReadyTime;
        /**
         * Request most recently returned by next. Cleared on every reset.
         */
        private PLFTRequest lastRequest;

        private RequestsIterator() {
            reset();
        }

        /**
         * Returns true once the peeked request is ready, or after a timed wait, or when a known
         * ready time has passed. A true result can still be followed by NoMoreRequests from next
         * if the fresh snapshot is empty.
         */
        @Override
        public boolean hasNext() {
            // Consumes the aging flag and ends the iteration, because ageAllRequests has just
            // emptied both collections.
            if (agingRequested.compareAndSet(true, false)) {
                return false;
            }

            if (higherPrioAdded.compareAndSet(true, false)) {
                logger.debug(
                        "L44310 : Higher Prio request added, draining to prio: {}", drainPriority);

                lock.lock();
                try {
                    drainToPriority();
                } finally {
                    lock.unlock();
                }
            }

            long now = System.currentTimeMillis();
            // A ready time found on an earlier call has passed, so the snapshot is rebuilt to pick
            // up the request.
            if (nextReadyTime < now) {
                lock.lock();
                try {
                    logger.debug("L44311 : Higher prio requests is ready, reset iterator.");
                    reset();
                } finally {
                    lock.unlock();
                }
                return true;
            }

            // if the last returned request still needs processing, remember when it will be ready
            if (lastRequest != null) {
                PLFTRequestData.FrameReadyState readyState = lastRequest.getData().getFrameReadyState(now);
                if (!readyState.isProcessingComplete()) {
                    logger.debug(
                            "L44322 : {} Last request still needs more processing at {}.",
                            lastRequest.getBarcode(),
                            DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(readyState.getWhenReady())));
                    // Overwrites rather than keeping the minimum, so the last returned request
                    // sets the next ready time.
                    nextReadyTime = readyState.getWhenReady();
                }
            }

            // Discards wake-ups from earlier additions, so the timed wait below only ends early
            // for requests added from now on.
            semaphore.drainPermits();
            for (; ; ) {
                if (drainIterator.hasNext()) {
                    PLFTRequest request = drainIterator.peek();
                    PLFTRequestData.FrameReadyState readyState = request.getData().getFrameReadyState(now);
                    if (!readyState.isProcessingComplete()) {
                        // The ready request is peeked but not consumed, so next() returns it.
                        if (readyState.isReady()) {
                            logger.debug("L44312 : {} Is ready, set pointer for transmission collector",
                                    request.getBarcode());
                            return true;
                        } else if (readyState.getWhenReady() < nextReadyTime) {
                            logger.debug("L44313 : {} Ready at (will reset pointer at) {}",
                                    request.getBarcode(), DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(readyState.getWhenReady())));
                            nextReadyTime = readyState.getWhenReady();
                        }
                    }
                    // Complete and not-yet-ready requests are skipped over.
                    drainIterator.next();
                    continue;
                }

                lock.lock();
                try {
                    // The snapshot is used up, so more requests are drained and a new snapshot is
                    // taken before giving up.
                    if (!requestQueue.isEmpty()) {
                        logger.debug("L44314 : Still undrained requests, draining.");
                        drainAndReset();
                    }
                } finally {
                    lock.unlock();
                }

                if (!drainIterator.hasNext()) {
                    long now1 = System.currentTimeMillis();
                    // Waits only when the next ready time falls within the current wake-up
                    // duration. Example: nextReadyTime is now+300 and wakeupDurationMs is 500,
                    // giving now-200, so it waits up to 300 ms. With a duration of 100, it returns
                    // false instead.
                    if (offsetTime(nextReadyTime) < now1) {
                        logger.debug(
                                        "L44306 : Next time to transmit is {}, sleeping on semaphore until then: {}ms.",
                                        DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(nextReadyTime)), (nextReadyTime - now1));
                        try {
                            // Ends early if addRequest releases a permit. Whether it times out or
                            // not, the snapshot is rebuilt and true is returned.
                            semaphore.tryAcquire(nextReadyTime - now1, TimeUnit.MILLISECONDS);
                            reset();
                        } catch (InterruptedException e) {
                            logger.debug("L44307 : Interrupted, returning false, no more requests.");
                            return false;
                        }
                        logger.debug("L44308 : Next request is ready for collection.");
                        return true;
                    }
                } else {
                    continue;
                }

                logger.trace("L44309 : No more ready requests to transmit from {}.",
                        TransmissionConduit.this.toString());
                return false;
            }
        }

        @Override
        public PLFTRequest next() {
            if (!drainIterator.hasNext()) {
                throw new NoMoreRequests("Frame that was earlier available is no longer available.");
            }

            lastRequest = drainIterator.next();
            return lastRequest;
        }

        /**
         * Rebuilds the snapshot and leastPriority from the current sorted set. It also forgets the
         * pending ready time and the last request.
         */
        private void reset() {
            lock.lock();
            try {
                leastPriority = TransmissionPriority.NeverTransmit;
                if (!sortedRequests.isEmpty()) {
                    leastPriority = sortedRequests.last().getRequest().getPriority();
                }
                logger.trace(
                        "L44267 : Current least prio transmission: {}", leastPriority);
                pendingRequests = new ArrayList<>(sortedRequests);

                drainIterator = Iterators.peekingIterator(pendingRequests.iterator());

                nextReadyTime = Long.MAX_VALUE;
                lastRequest = null;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Moves at most BATCH_SIZE requests from the queue into the sorted set, after adjusting
         * each one for false acks.
         */
        private void drainBatch() {
            lock.lock();
            try {
                List<PLFTRequest> batch = new ArrayList<>(BATCH_SIZE);
                requestQueue.drainUpTo(batch, BATCH_SIZE);
                batch.forEach(r -> r.getData());
                applyFalseAck(batch);
                sortedRequests.addAll(batch);
            } finally {
                lock.unlock();
            }
        }

        private void drainAndReset() {
            logger.debug("L44266 : Draining {} requests for transmission.", BATCH_SIZE);
            drainBatch();
            reset();
        }

        private void drainToPriority() {
            lock.lock();
            try {
                logger.debug("L44268 : Draining to prio: {}", drainPriority);
                // Keeps draining whole batches while the head of the queue compares less than or
                // equal to drainPriority. The last batch may also carry requests that compare
                // greater.
                while (!requestQueue.isEmpty() && requestQueue.first().getRequest().getPriority().compareTo(drainPriority) <= 0) {
                    drainBatch();
                }
                reset();
            } finally {
                lock.unlock();
            }
        }

        private void applyFalseAck(Collection<PLFTRequest> batch) {
            IFalseAckStats currentStats;
            readLock.lock();
            try {
                // Copies the reference under the read lock, then uses the copy without holding it.
                currentStats = falseAckStats;
            } finally {
                readLock.unlock();
            }
            if (currentStats == null) return;

            for (PLFTRequest request : batch) {
                request.getData().adjust(currentStats.getFalseAckPercentage());
            }
        }

        /**
         * Returns how much of this iterator's next request's wake-up time is not yet covered by
         * other's totalFrames, never less than zero. Example: a wake-up time of 2000 against 1500
         * gives 500, and against 2500 gives 0.
         */
        public int countFramesNeeded(TransmissionConduit other) {
            lock.lock();
            try {
                // Returns zero when the current snapshot has nothing left to transmit.
                if (!drainIterator.hasNext()) {
                    return 0;
                }

                PLRequest plRequest = drainIterator.peek().getRequest();
                if (!plRequest.isFlashLedRealTime()) {
                    return Math.max(0, WakeUpFrameGenerator.getWakeupTime(plRequest, WakeUpFrameGenerator.WakeupType.REGULAR) - other.getTotalFrames());
                }
                // For a real-time flash request, the wake-up type is decided from the flash-LED
                // requests queued in the other conduit.
                Collection<PLRequest> plRequests = other.requestQueue.getFlashLedRequests();

                return Math.max(0, WakeUpFrameGenerator.getWakeupTime(plRequest, determineWakeupType(plRequests)) - other.getTotalFrames());
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Unchecked, and its constructor is private, so only this class creates it.
     */
    public static class NoMoreRequests extends RuntimeException {
        private NoMoreRequests(String message) {
            super(message);
        }
    }

}
