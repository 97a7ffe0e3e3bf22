/*
 * Groups one label, identified by its barcode, with its stats samples and events, and forms one
 * entry of the label list in StoreTimelineUpdateRequestV1.
 */
package se.tortevio.ts.api.internal.timeline.v1.model;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The statistics and events of one label. A hardware revision of -1 means it is unknown.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LabelTimelineV1 {

    private String barcode;

    private Instant firstLinked;

    /**
     * As a byte, the revision is limited to -128..127.
     */
    private byte hardwareRevision;

    private List<LabelTimelineStatsV1> labelStatsTimeline;

    private List<LabelTimelineEventV1> labelEventTimeline;
}
