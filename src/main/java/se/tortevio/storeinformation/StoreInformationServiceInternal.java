package se.tortevio.storeinformation;

/**
 * In the implementation, both checks also raise or clear the no-business-hours alert.
 */
public interface StoreInformationServiceInternal extends StoreInformationService
{
    /**
     * Validates if current time is within business hours of the store with the specified offsets.
     * @param startOffset in seconds.
     * @param endOffset in seconds.
     * @return true if current time is within business hours.
     */
    boolean isWithinBusinessHours(int startOffset, int endOffset);

    /**
     * True when at least one business hours entry is stored.
     */
    boolean verifyBusinessHoursCreated();
}
