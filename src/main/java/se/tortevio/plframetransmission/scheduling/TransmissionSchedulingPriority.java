package se.tortevio.plframetransmission.scheduling;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

/**
 * Keeps track of a priority together with the earliest time (and its priority)
 * at which transmission becomes due.
 */
public class TransmissionSchedulingPriority {

    /**
     * Current priority, NeverTransmit by default
     */
    private TransmissionPriority priority = TransmissionPriority.NeverTransmit;

    /**
     * Earliest time at which transmission is due, Long.MAX_VALUE if none
     */
    private long bestTime = Long.MAX_VALUE;

    /**
     * Priority belonging to "bestTime", NeverTransmit if none
     */
    private TransmissionPriority bestPriority = TransmissionPriority.NeverTransmit;

    /**
     * Makes transmission due also if bestTime is not yet expired
     */
    private volatile boolean forced = false;

    /**
     * Set the current priority
     *
     * @param transmission the new priority
     */
    public void setPriority(TransmissionPriority transmission) {

        this.priority = transmission;

        // A priority ordered at or before the pending one clears the pending time. After that,
        // isDue depends only on forced.
        if (transmission.compareTo(bestPriority) <= 0) {
            // Reset the earliest time once the priority is at least as high as the pending one
            bestTime = Long.MAX_VALUE;
            bestPriority = TransmissionPriority.NeverTransmit;
        }
    }

    /**
     * Update the time when this trx group needs to perform some TX action, if earlier than the current one
     *
     * @param time the time when transmission is due
     * @param priority the priority belonging to that time
     */
    public void updateEarliest(long time, TransmissionPriority priority) {

        // Only strictly earlier times replace the pending one. On an equal time the first priority
        // is kept.
        if (time < bestTime) {
            bestTime = time;
            bestPriority = priority;
        }
    }

    /**
     * @return <i>true</i> If something needs transmission now
     */
    public boolean isDue() {
        // The check is strict: a time equal to the current clock is not yet due. A bestTime of
        // Long.MAX_VALUE never becomes due by time.
        return forced || bestTime < System.currentTimeMillis();
    }

    /**
     * Sets a flag so that transmission is due regardless of the earliest time.
     */
    public void force() {
        forced = true;
    }

    public TransmissionPriority getPriority() {
        return priority;
    }

    public long getBestTime() {
        return bestTime;
    }
}
