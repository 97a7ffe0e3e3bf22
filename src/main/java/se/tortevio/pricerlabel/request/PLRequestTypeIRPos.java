/*
 * Base for IR position requests that step through transmission groups arranged in numbered loops.
 * setLoops must run first; nextTrxGroup then takes groups one at a time from the front loop,
 * dropping each loop once it is empty, until isFinished. Subclasses define copying, the full-sweep
 * check and response storage.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import se.tortevio.job.scheduler.IrPosJobMonitor;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.response.ResponseInfoList;

public abstract class PLRequestTypeIRPos extends PLRequestTypeDataNoOp {

    private final UUID uuid;
    private int loopIndex;
    private final IrPosJobMonitor jobMonitor;
    /**
     * Null until setLoops runs; isFinished and nextTrxGroup dereference it, so setLoops must come
     * first.
     */
    private Deque<TrxGroupLoop> loops;

    public PLRequestTypeIRPos(UUID uuid, IrPosJobMonitor jobMonitor) {
        this.uuid = uuid;
        this.jobMonitor = jobMonitor;
    }

    /**
     * Rejects a null or empty deque and any loop with null or empty groups, so every stored loop
     * yields at least one group. The deque is kept by reference and nextTrxGroup removes from it.
     */
    public void setLoops(Deque<TrxGroupLoop> loops) {
        if (loops == null || loops.isEmpty()) {
            throw new IllegalArgumentException("No trx groups");
        }
        loops.forEach(trxGroupLoop -> {
            if (trxGroupLoop.getTrxGroups() == null || trxGroupLoop.getTrxGroups().isEmpty()) {
                throw new IllegalArgumentException("No trx groups");
            }
        });
        this.loops = loops;
    }

    private boolean hasLoops() {
        return !loops.isEmpty();
    }

    public boolean isFinished() {
        return !hasLoops();
    }

    /**
     * Example: loops [1: A, B] and [2: C] give (1, A), then (1, B), which empties loop 1 and
     * removes it, then (2, C), after which isFinished is true.
     */
    public TrxGroupWithLoopId nextTrxGroup() {
        if (isFinished()) {
            throw new IllegalStateException("No more loops!");
        }
        TrxGroupLoop loop = loops.peekFirst();
        TrxGroupWithLoopId trxGroupWithLoopId = new TrxGroupWithLoopId(loop.getLoopId(), loop.getTrxGroups().removeFirst());
        if (loop.getTrxGroups().isEmpty()) {
            loops.removeFirst();
        }
        return trxGroupWithLoopId;
    }

    /**
     * A shallow copy: adding or removing loops in it leaves this request's deque unchanged, but
     * the TrxGroupLoop objects and their group deques are the same ones nextTrxGroup drains.
     */
    public Deque<TrxGroupLoop> getLoops() {
        return new LinkedList<>(loops);
    }

    public abstract PLRequestTypeIRPos copy();

    public abstract boolean isFullSweepPerformed();

    public abstract void addResponse(ResponseInfoList response);

    public abstract List<ResponseInfoList> getResponses();

    public UUID getUuid() {
        return uuid;
    }

    public int getLoopIndex() {
        return loopIndex;
    }

    public void setLoopIndex(int loopIndex) {
        this.loopIndex = loopIndex;
    }

    public IrPosJobMonitor getJobMonitor() {
        return jobMonitor;
    }

    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = false)
    public static class TrxGroupLoop {
        private final int loopId;
        private final Deque<TrxGroup> trxGroups;

        @ConstructorProperties({"loopId", "trxGroups"})
        public TrxGroupLoop(int loopId, Deque<TrxGroup> trxGroups) {
            this.loopId = loopId;
            this.trxGroups = trxGroups;
        }
    }

    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = false)
    public static class TrxGroupWithLoopId {
        private final int loopId;
        private final TrxGroup trxGroup;

        @ConstructorProperties({"loopId", "trxGroup"})
        public TrxGroupWithLoopId(int loopId, TrxGroup trxGroup) {
            this.loopId = loopId;
            this.trxGroup = trxGroup;
        }
    }
}
