/*
 * Lists the store event kinds; the server build number is the only one.
 */
package se.tortevio.esl.timeline.model;

public enum StoreTimelineEventType {
    SERVER_BUILD_NUMBER
}
