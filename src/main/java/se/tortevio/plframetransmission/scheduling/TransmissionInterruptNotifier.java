package se.tortevio.plframetransmission.scheduling;

/**
 * Any class that needs to be notified when an interruption is finished.
 */
public interface TransmissionInterruptNotifier {
    /**
     * Called at most once per interrupt, after the robot has released the IR channel; the robot
     * then drops the reference.
     */
    void notifyInterruptionOver();
}
