package se.tortevio.plframetransmission.scheduling;

/**
 * A simple synchronous callback used to signal that scheduling has done its job
 *
 * Called by the scheduling thread, so should return asap
 */
public interface TransmissionSchedulingCallback {

    /**
     * This is invoked on the scheduler thread while its lock is held, so blocking here stalls
     * every recalculation.
     */
    void onCompleted();
}
