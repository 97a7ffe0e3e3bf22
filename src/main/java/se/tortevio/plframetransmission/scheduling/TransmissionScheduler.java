package se.tortevio.plframetransmission.scheduling;

import java.util.List;

import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.ConduitStateListener;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Because it is a TransmissionInterruptNotifier, a scheduler can pass itself to
 * TransmissionRobot.interrupt() and be told when the robot is free.
 */
public interface TransmissionScheduler extends TransmissionInterruptNotifier, ConduitStateListener {

    /** Re-evaluate what transmission to transmit next. */
    void scheduleNext();

    /**
     * Add a new request.
     */
    public void addRequest(PLFTRequest transmissionRequest);

    /**
     * Register callback interface for callbacks related to evolution of
     * request lists.
     */
    void registerCallback(TransmissionSchedulingCallback ts);

    /**
     * Suspend scheduling.
     */
    public void suspend();

    /**
     * Resume scheduling.
     */
    public void resume();

    /**
     * @return most recently TrxGroup being transmitted to if there is one.
     */
    TrxGroup currentTrxGroup();

    /**
     * If there are pending transmissions in this scheduler or not.
     */
    boolean hasPendingTransmissions();

    /**
     * Remove all references to a TrxGroup.
     * @param group group to remove
     */
    void removeTrxGroup(TrxGroup group);

    List<TransmissionConduit> getConduits(Basestation b);

    /**
     * Get the next transmission conduit to schedule.
     * @return the next transmission or null if no transmission should be scheduled.
     */
    public TransmissionInfo nextTransmission();
}
