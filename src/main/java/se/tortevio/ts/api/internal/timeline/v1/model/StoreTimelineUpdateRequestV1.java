/*
 * Request body of InternalTimelineRetrofitV1.updateStoreTimeline, batching label timelines, store
 * events and store stats into one POST; the store is named by the URL path, not by any field here.
 */
package se.tortevio.ts.api.internal.timeline.v1.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One batch of store and label timeline data sent to the timeline service.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoreTimelineUpdateRequestV1 {

    private List<LabelTimelineV1> labelTimelines;

    private List<StoreTimelineEventV1> storeEventTimeline;

    private List<StoreTimelineStatsV1> storeStatsTimeline;
}
