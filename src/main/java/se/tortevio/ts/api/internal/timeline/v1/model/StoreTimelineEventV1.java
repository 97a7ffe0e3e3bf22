/*
 * Store-level counterpart of LabelTimelineEventV1, one entry of StoreTimelineUpdateRequestV1's
 * store event list; Lombok generates accessors, equals, hashCode and both constructors.
 */
package se.tortevio.ts.api.internal.timeline.v1.model;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.esl.timeline.model.StoreTimelineEventType;

/**
 * One store event as sent to the timeline service.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoreTimelineEventV1 {

    private Instant timestamp;

    private StoreTimelineEventType eventType;

    private String eventValue;
}
