package se.tortevio.plframetransmission.scheduling;

import com.google.common.collect.Lists;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTime;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTransmissionScheduler;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Scheduler taking care of deciding which requests (if any) that should be transmitted in which of the registered trx groups
 *
 * Not responsible for actual transmission
 */
@Service("TransmissionScheduler")
public class TransmissionSchedulerImpl implements TransmissionScheduler, TransmissionInterruptNotifier,
        Runnable, GeneratesDiagnosticsInfo {

    private static final Logger logger = LogManager.getLogger(TransmissionSchedulerImpl.class);

    // Minimum time between recalculations for non-realtime requests while the robot is transmitting
    private static final int brakeDelayMillis = 1000;

    private final ReentrantLock lock = new ReentrantLock();
    private final Semaphore recalcSignal = new Semaphore(0);
    private final List<TransmissionConduit> conduits = new ArrayList<>();
    private volatile long lastRecalcTime;
    private volatile ScheduledRecalc scheduledRecalc; // used to cancel scheduled recalcs when new ones are requested
    private TransmissionRobot robot;
    private Thread thread;
    private final TaskScheduler taskScheduler;
    private final ServerStatusServiceInternal serverStatus;
    private final Object callbackLock = new Object(); // lock for callback
    private final List<TransmissionSchedulingCallback> callbacks = new ArrayList<>();
    private final Object recalcLock = new Object(); // lock for scheduledRecalc

    @Autowired
    public TransmissionSchedulerImpl(TaskScheduler taskScheduler, ServerStatusServiceInternal serverStatus) {
        this.taskScheduler = taskScheduler;
        this.serverStatus = serverStatus;
    }

    @PostConstruct
    public void start() {
        // Terminates any earlier robot first, so calling start() again never leaves two robots
        // running.
        if (robot != null) {
            robot.terminate();
            robot = null;
        }
        robot = new TransmissionRobot(serverStatus, this);
        robot.start();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        // This thread blocks on recalcSignal until a permit is released, and stop() ends it
        // through interrupt().
        thread = new Thread(this);
        thread.setName("TransmissionSchedulr");
        // MAX_PRIORITY is 10, so the scheduler thread runs at priority 6.
        thread.setPriority(Thread.MAX_PRIORITY - 4);
        thread.start();
    }

    @PreDestroy
    public void stop() {
        if (robot != null) {
            robot.terminate();
            robot = null;
        }
        // The interrupt wakes acquire() with InterruptedException, which makes run() leave its
        // loop.
        thread.interrupt();
    }

    @Override
    public void run() {
        boolean quit = false;
        while (!quit) {
            try {
                // Wait for recalc request
                recalcSignal.acquire();

                // Recalculate transmit order
                recalculate();
            } catch (InterruptedException e) {
                logger.info("L44514 : Thread interrupted, exiting.");
                quit = true;
            } catch (RuntimeException e) {
                // Keep the thread alive, otherwise nobody will recalculate
                logger.debug("L44325 : Exception occured, continuing", e);
            }
        }
    }

    /**
     * Called by the robot when interruption was successful.
     * Initiates a trx group transmitting recalculation.
     */
    @Override
    public void notifyInterruptionOver() {

        logger.debug("L67450 : Recalculating transmitting trx group requested - Interruption done.");
        recalcSignal.release();
    }

    /**
     * Called when something has changed, making a recalculation of which trx group to next send a good thing to do
     */
    @Override
    public void scheduleNext() {
        logger.debug("L44288 : Recalculating transmitting trx group requested.");
        recalcSignal.release();
    }

    @Override
    public void addRequest(PLFTRequest plftReq) {
        // Real-time requests supersede other requests regardless of brake time - always schedule directly
        if (plftReq.getRequest().getPriority() == TransmissionPriority.RealTime) {
            logger.debug("L44361 : Recalculating transmitting trx group requested - Immediate due to realtime request.");
            recalcSignal.release();
        } else if (isBrakeInEffect() && robot.isTransmitting()) {
            // Schedule a recalc if in brake (at exactly the time when brake ends) while the robot is transmitting
            logger.debug("L44352 : Scheduling brake in effect, recalculating at: {}", DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(lastRecalcTime + brakeDelayMillis)));
            // Example: the last recalc was at 10_000 ms and it is now 10_400 ms, so the recalc is
            // set for 11_000 ms. This replaces any delayed recalc already pending.
            scheduleDelayedRecalc(lastRecalcTime + brakeDelayMillis);
        } else {
            logger.debug("L44351 : Recalculating transmitting trx group requested - No brake, immediate");
            recalcSignal.release();
        }
    }

    @Override
    public void registerCallback(TransmissionSchedulingCallback callback) {
        synchronized (callbackLock) {
            callbacks.add(callback);
            logger.debug("L44400 : Recalculating transmitting trx group requested - with callback");
            recalcSignal.release();
        }
    }

    /**
     * @return true if a recalculation was performed recently and it should not be performed again for a while
     */
    private boolean isBrakeInEffect() {
        // Example: with lastRecalcTime 10_000 this is true up to a clock of 10_999 and false from
        // 11_000 on.
        return lastRecalcTime + brakeDelayMillis > System.currentTimeMillis();
    }

    /**
     * Periodically requests a recalculation of which trx group to transmit next.
     */
    @Override
    @Scheduled(initialDelay = 180000, fixedDelay = 600000) // Every 10 minutes, after an initial delay of 3 minutes
    public void suspend() {
        logger.debug("L44301 : Recalculating transmitting trx group requested - Scheduled.");
        recalcSignal.release();
    }

    /**
     * Triggered by a delayed recalculation scheduled through the task scheduler.
     */
    @Override
    public void resume() {
        logger.debug("L44303 : Recalculating transmitting trx group requested - Delayed.");
        recalcSignal.release();
    }

    @Override
    public TrxGroup currentTrxGroup() {
        return robot.getTrxGroup();
    }

    /**
     * Re-calculates winner, i.e. the next trx group to transmit. Will start/interrupt transmission if needed.
     *
     * Compares the winner with the currently running one (if any)
     */
    private void recalculate() {

        // Only callbacks present when they are copied below are completed by this pass. Callbacks
        // added later wait for the next pass.
        List<TransmissionSchedulingCallback> callbacks = null;
        lock.lock();
        try {

            synchronized (callbackLock) {
                if (!this.callbacks.isEmpty()) {
                    callbacks = new ArrayList<>(this.callbacks);
                    this.callbacks.clear();
                }
            }

            // Permits released before this point are absorbed into this pass, so a burst of
            // triggers costs one recalculation. Releases after it cause another pass.
            recalcSignal.drainPermits();
            logger.debug("L67493 : Recalculating transmitting conduit.");

            // The priority of the conduit the robot is transmitting is used to filter which conduits to find
            // because only conduits of higher priority or Realtime priority conduits can interrupt transmission.
            // If the robot is currently idle any conduit can be picked.
            TransmissionPriority transmittingPriority = TransmissionPriority.NeverTransmit;
            TransmissionInfo currentTransmission = robot.getTransmissionInfo();
            if (currentTransmission != null) {
                logger.debug("L67494 : Conduit currently transmitting: {}", currentTransmission.getConduit());
                // This is the baseline for findNextConduit. While the robot is idle it stays
                // NeverTransmit.
                transmittingPriority = currentTransmission.getConduit().currentPriority().getPrio();
            }

            // Find the next conduit to transmit. If null is returned there are no conduits with
            // a higher priority ready to transmit than the one the robot is currently transmitting, if any.
            TransmissionConduit winner = findNextConduit(transmittingPriority);
            if (winner == null) {
                logger.debug("L67495 : No higher priority Conduit found");
                return;
            }

            // Realtime conduits without a fixed list of transceivers get their requests split up per transceiver
            if (winner.currentPriority().getPrio().isRealTime() && winner.getTrxGroup().getTransceiverAddresses().isEmpty()) {
                // A conduit that is both realtime and has an empty address set is split into new
                // groups instead of being started as a whole.
                handleRealtimeConduit(currentTransmission, winner);
                return;
            }

            if (currentTransmission == null) {

                // Robot not working, just start, no interruption
                logger.debug("L67462 : Requesting transmission start of conduit: {}", winner);
                robot.beginTransmission(new TransmissionInfo(winner));

                return;
            }

            // This is an identity comparison: the winner is the very conduit object already being
            // sent.
            if (currentTransmission.getConduit() == winner) {

                // Scheduler decided that what is being sent has the highest priority
                logger.debug("L44305 : Transmitting conduit {} still most important", currentTransmission.getConduit());
                return;
            }

            // A transmission is recorded but the robot is not busy, so the winner starts without
            // an interrupt.
            if (!robot.isBusy()) {

                // Robot not busy, no interruption needed
                logger.debug("L67497 : Requesting transmission start of conduit: {}", winner);
                robot.beginTransmission(new TransmissionInfo(winner));

                return;
            }

            // The conduit to transmit needs to be compared with what is being transmitted currently.

            if (!winner.currentPriority().getPrio().isRealTime() && transmittingPriority == winner.currentPriority().getPrio()) {
                logger.debug("L46153 : Transmitting conduit {} still most important", currentTransmission.getConduit());
                // The next one is not realtime and has the same priority as the one transmitting, let
                // the latter continue instead of causing interruption over and over
                return;
            }

            logger.debug("L67496 : Requesting transmission interruption, recalc to be performed on interruption done.");
            // The winner starts only if the interrupt reports success. On false nothing is started
            // in this pass.
            if (robot.interrupt(this)) {
                logger.debug("L67498 : Requesting transmission start of conduit: {}", winner);
                robot.beginTransmission(new TransmissionInfo(winner));
            }
        } finally {
            // Always update timestamp since callbacks are always reset
            lastRecalcTime = System.currentTimeMillis();
            // Callbacks run on this thread while the lock is still held. They must return quickly
            // and must not wait for another recalculation.
            if (callbacks != null) {
                callbacks.forEach(TransmissionSchedulingCallback::onCompleted);
            }

            lock.unlock();
        }
    }

    /**
     * Splits the requests of a realtime conduit by protocol and submits them in dynamically created trx groups.
     *
     * @param currentTransmission the ongoing transmission, if any
     * @param conduit the realtime conduit to split up
     */
    private void handleRealtimeConduit(TransmissionInfo currentTransmission, TransmissionConduit conduit) {

        // Returning here leaves the conduit's requests undrained, so they stay in it for a later
        // pass.
        if (currentTransmission != null && currentTransmission.getConduit().getLastPriority() == TransmissionPriority.RealTime) {
            // Realtime ongoing already, skip starting a new batch here
            return;
        }

        Basestation basestation = conduit.getTrxGroup().getBasestation();
        logger.debug("L45972 : Realtime requests found in basestation {} conduit, creating dynamic transmission conduits.", basestation.getName());

        // drainRequests takes every request out of the conduit. The result is one request list per
        // protocol.
        List<List<PLFTRequest>> byProtocol = conduit.drainRequests().stream().collect(Collectors.groupingBy(PLFTRequest::getProtocol)).values().stream().collect(Collectors.toList());
        byProtocol.forEach(requests -> scheduleTrxGroupRequests(basestation, requests));
    }

    /**
     * The requests are grouped by their first transceiver address and the groups are partitioned into batches
     * of at most 12 transceivers, ordered by the lowest request id in each batch.
     *
     * The requests of the first batch are put in a new trx group for these transceivers and submitted as urgent
     * requests, the requests of all other batches are submitted as normal requests.
     *
     * @param basestation the basestation of the conduit
     * @param trxRequests requests for one protocol
     */
    private void scheduleTrxGroupRequests(Basestation basestation, List<PLFTRequest> trxRequests) {

        // Every request's trx group needs at least one address, because next() throws on an empty
        // set. Only the first address is used as the key.
        Map<TransceiverAddress, List<PLFTRequest>> trxGroupRequests = trxRequests.stream().collect(Collectors.groupingBy(r -> (TransceiverAddress) r.getTrxGroup().getTransceiverAddresses().iterator().next()));

        // Example: 30 distinct transceivers give batches of 12, 12 and 6. Which transceivers share
        // a batch follows the map's iteration order.
        List<List<Map.Entry<TransceiverAddress, List<PLFTRequest>>>> batches =
                Lists.partition(new ArrayList<>(trxGroupRequests.entrySet()), 12);
        // Lists.partition returns a view that does not support set(), which List.sort relies on.
        batches = new ArrayList(batches); // needed for this sort to work

        // Order batches by the lowest request id they contain
        batches.sort((o1, o2) ->
                (int) (
                        o1.stream().flatMapToLong(e -> e.getValue().stream().mapToLong(PLFTRequest::getId)).min().orElse(Long.MAX_VALUE) -
                                o2.stream().flatMapToLong(e -> e.getValue().stream().mapToLong(PLFTRequest::getId)).min().orElse(Long.MAX_VALUE)));

        Iterator<List<Map.Entry<TransceiverAddress, List<PLFTRequest>>>> iter = batches.iterator();

        if (iter.hasNext()) {

            // After sorting, the first batch is the one holding the lowest request id.
            List<Map.Entry<TransceiverAddress, List<PLFTRequest>>> trxReqInfo = iter.next();
            Set<TransceiverAddress> transceiverAddressSet = trxReqInfo.stream().map(Map.Entry::getKey).collect(Collectors.toSet());
            // Unique TRX as keys in above, but addressed protocol tags may not be unique so use list
            List<PLFTRequest> initialRequest = trxReqInfo.stream().flatMap(arr -> arr.getValue().stream()).collect(Collectors.toList());
            // The new group holds only this batch's transceivers. Both the request and its inner
            // request are repointed so they agree.
            TrxGroup trxGroup = new TrxGroup(basestation, transceiverAddressSet);
            initialRequest.forEach(r -> {
                r.setTrxGroup(trxGroup);
                r.getRequest().setTrxGroup(trxGroup);
                try {
                    PricerApplicationContextHolder.getBean(TrxGroupService.class).submitUrgentRequest(r);
                } catch (TransmissionRequestAddException transmissionRequestAddException) {
                    logger.warn("L45981 : Failed to add request.", transmissionRequestAddException);
                    // A failed submit nacks only that request; the others in the batch are still
                    // submitted.
                    r.sendNack();
                }
            });

            while (iter.hasNext()) {

                trxReqInfo = iter.next();
                // Requests in later batches keep their original trx group.
                trxReqInfo.stream().flatMap(ee -> ee.getValue().stream()).forEach(r -> {
                    try {
                        PricerApplicationContextHolder.getBean(TrxGroupService.class).submitRequest(r);
                    } catch (TransmissionRequestAddException transmissionRequestAddException) {
                        logger.warn("L46123 : Failed to add request.", transmissionRequestAddException);
                        r.sendNack();
                    }
                });
            }
        }
    }

    /**
     * Goes through all conduits whose basestation is ready and returns the next in line, if any.
     *
     * A realtime conduit needing transmission always wins, the one with the earliest next recalc time first.
     *
     * Otherwise the conduit with highest priority (lower value) needing transmission wins; if more than one has
     * the same priority the one with the most requests wins. In this case a delayed recalculation is also
     * scheduled for the earliest time any conduit needs a recalc.
     *
     * @param currentPriority The priority currently being transmitted, if any
     * @return A transmission conduit ready to transmit
     */
    private TransmissionConduit findNextConduit(TransmissionPriority currentPriority) {

        TransmissionConduit winner = null;
        long earliestRecalcAt = Long.MAX_VALUE;
        // prio starts at the transmitting priority. Conduits ranked below it (compareTo > 0) are
        // never picked, but equal ones may be.
        TransmissionPriority prio = currentPriority;
        long realTimePriorityPicked = Long.MAX_VALUE;

        // Pass one looks at realtime conduits only. The strict < keeps the earlier conduit in list
        // order when times are equal.
        for (TransmissionConduit conduit: conduits) {
            if (conduit.getTrxGroup().getBasestation().getState() != BasestationState.IRREADY) {
                continue;
            }
            TransmissionConduit.Priority priority = conduit.currentPriority();
            if (priority.isNeedsTransmission() && priority.getPrio() == TransmissionPriority.RealTime && conduit.nextRecalcTime() < realTimePriorityPicked) {
                realTimePriorityPicked = conduit.nextRecalcTime();
                winner = conduit;
            }
        }

        // Returning here skips scheduling a delayed recalc for this pass.
        if (winner != null) {
            return winner;
        }

        for (TransmissionConduit conduit: conduits) {

            if (conduit.getTrxGroup().getBasestation().getState() != BasestationState.IRREADY) {
                continue;
            }

            // Ask the conduit what priority it has atm.
            TransmissionConduit.Priority priority = conduit.currentPriority();

            // Regardless of priority, save the earliest time a recalc is needed so that this info
            // can be used for setting up a timed trigger for when we need to recalc (the next time)
            if (priority.getNeedsRecalcAt() < earliestRecalcAt) {
                earliestRecalcAt = priority.getNeedsRecalcAt();
            }

            if (!priority.isNeedsTransmission()) {
                // Only use if ready to send
                continue;
            }

            // Make sure we do not select a conduit that has lower priority than the best already found
            if (priority.getPrio().compareTo(prio) > 0) {
                continue;
            }
            // The strict > means equal request counts keep the earlier conduit in list order, so
            // DMPL comes before other protocols and Default.
            boolean preferred = priority.getPrio().compareTo(prio) < 0 ||
                    winner== null ||
                    conduit.countRequests() > winner.countRequests();
            if (preferred) {
                // Overwrite earlier matches when there's a higher priority or same priority but has the
                // most requests
                winner = conduit;
                prio = priority.getPrio();
            }
        }

        // Schedule next, possible, recalc
        scheduleDelayedRecalc(earliestRecalcAt);

        return winner;
    }

    /**
     * Update the scheduled time for new, potential, recalculation
     *
     * @param when When to recalculate where Long.MAX_VALUE is ignored
     */
    private void scheduleDelayedRecalc(long when) {
        // MAX_VALUE means no conduit reported a recalc time, so nothing is scheduled.
        if (when == Long.MAX_VALUE) {
            return;
        }

        synchronized (recalcLock) {

            // cancel(false) does not interrupt a resume() that is already running. At most one
            // delayed recalc is pending at any time.
            if (scheduledRecalc != null && !scheduledRecalc.getFuture().isDone()) {
                // Cancel existing so that it will not trigger an additional recalc later on
                scheduledRecalc.getFuture().cancel(false);
            }

            logger.debug("L44304 : Trx group scheduling, delayed recalc scheduled at {}/{}",
                    () -> DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(when)), () -> when);
            // The trigger runs on the task scheduler and only releases a permit. The recalculation
            // itself always runs on the scheduler thread.
            scheduledRecalc = new ScheduledRecalc(taskScheduler.schedule(this::resume, new Date(when)), when);

        }

    }

    @Override
    public void onConduitStateChange() {

        // The list is rebuilt under the same lock as recalculate, so a pass never iterates a
        // half-filled list.
        lock.lock();
        try {

            List<TransmissionConduit> activeConduits = new ArrayList<>(PricerApplicationContextHolder.getBean(TrxGroupService.class).getActiveConduits());
            // List.sort is stable and the filters below keep order, so within each protocol band
            // conduits stay in basestation order.
            activeConduits.sort(Comparator.comparing(cc -> cc.getTrxGroup().getBasestation()));

            // Order the conduits: DMPL first, then all other protocols, then Default last.

            conduits.clear();
            conduits.addAll(activeConduits.stream().filter(c -> c.isProtocol(ProtocolSpecification.PP16A_DMPL)).collect(Collectors.toList()));
            conduits.addAll(activeConduits.stream().filter(c -> c.isNotOneOf(ProtocolSpecification.PP16A_DMPL, ProtocolSpecification.PP16A_Default)).collect(Collectors.toList()));
            conduits.addAll(activeConduits.stream().filter(c -> c.isProtocol(ProtocolSpecification.PP16A_Default)).collect(Collectors.toList()));

            logger.debug("L44300 : Trx group state changed. Transmission layer now contains {} transmission conduits.", conduits.size());

            recalcSignal.release();

        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean hasPendingTransmissions() {
        // Asks the robot to interrupt the ongoing transmission
        return robot.interrupt(this);
    }

    @Override
    public void removeTrxGroup(TrxGroup trxGroup) {
        // Waits by polling until a recalculation has completed and the robot no longer transmits the given trx group

        CallbackFlag flag = new CallbackFlag();
        // Wait for the current trx removal to be completed
        registerCallback(flag);
        // Callbacks complete on the scheduler thread, so calling this from that thread would never
        // see the flag set. Interrupts are swallowed and the wait goes on.
        while (!flag.isDone()) {
            // wait in loop to be resistant to spurious wakeups
            try { Thread.sleep(20); } catch (InterruptedException e) {}
        }

        // Trx groups are matched by key string, not by identity.
        TrxGroup current = currentTrxGroup();
        // Wait for robot to actually have left the trx group before continuing
        while (current != null && trxGroup.toKeyString().equals(current.toKeyString())) {
            // wait in loop to be resistant to spurious wakeups
            try { Thread.sleep(20); } catch (InterruptedException e) {}
            current = currentTrxGroup();
        }
    }

    @Override
    public void addDiagnosticsInfo(DiagnosticsInfo diag) {
        try {

            // Identity hash codes let diagnostics tell lock instances apart. The time is 0 when no
            // delayed recalc has been scheduled.
            DiagnosticsInfoTransmissionScheduler diagInfo = new DiagnosticsInfoTransmissionScheduler(
                    System.identityHashCode(lock),
                    System.identityHashCode(recalcSignal),
                    lastRecalcTime,
                    new DiagnosticsInfoTime(scheduledRecalc != null ? scheduledRecalc.getWhen() : 0));

            diagInfo.addTransmissionConduits(conduits.stream().map(TransmissionConduit::toString).collect(Collectors.toList()));
            diagInfo.setRobot(robot.getDiagnostics());

            diag.setTransmissionScheduler(diagInfo);
        } catch (RuntimeException e) {
            // A failure while collecting is recorded as a stack trace instead of being propagated
            // to the caller.
            diag.setTransmissionScheduler(new DiagnosticsInfoTransmissionScheduler(ExceptionUtils.getFullStackTrace(e)));
        }
    }

    @Override
    public List<TransmissionConduit> getConduits(Basestation basestation) {
        return conduits.stream().filter(conduit -> conduit.getTrxGroup().getBasestation().equals(basestation)).collect(Collectors.toList());
    }

    @Override
    public TransmissionInfo nextTransmission() {
        return robot.getTransmissionInfo();
    }

    public TransmissionRobot getRobot() {
        return robot;
    }

    /**
     * For internal use in removing a trx group synchronously.
     */
    @Getter
    private static class CallbackFlag implements TransmissionSchedulingCallback {
        /**
         * volatile because it is written on the scheduler thread and polled by the thread waiting
         * in removeTrxGroup.
         */
        private volatile boolean done;
        @Override
        public void onCompleted() {
            done = true;
        }
    }

    /**
     * Holder for a scheduled recalc. Used so that one time schedulings can be canceled
     * if the scheduler will recalc anyway before the delayed recalc takes effect.
     */
    @Getter
    @EqualsAndHashCode
    private static class ScheduledRecalc {
        private final ScheduledFuture future;
        private final long when;

        @ConstructorProperties({"scheduledRecalc", "when"})
        public ScheduledRecalc(ScheduledFuture future, long when) {
            this.future = future;
            this.when = when;
        }

        @Override
        public String toString() {
            return "TransmissionSchedulerImpl.RecalcInfo(scheduledRecalc=" + getFuture() + ", when=" + getWhen() + ")";
        }
    }
}
