/*
 * Contract for submitting timeline statistics to the cloud. It takes no input and returns nothing.
 */
package se.tortevio.esl.cloud;

public interface TimelineCloudSubmittedService {
    void submitTimelineStatistics();
}
