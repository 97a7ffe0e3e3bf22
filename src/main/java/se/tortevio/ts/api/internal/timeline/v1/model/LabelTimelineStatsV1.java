/*
 * One per-label statistics sample, one entry of LabelTimelineV1's stats list. Lombok's all-args
 * constructor takes the fields in declaration order. Many of those fields are adjacent longs, so
 * reordering them silently swaps values at every caller, and the compiler cannot catch it.
 */
package se.tortevio.ts.api.internal.timeline.v1.model;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.esl.timeline.model.TransmissionCounter;

/**
 * One label statistics sample as sent to the timeline service.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LabelTimelineStatsV1 {

    private Instant timestamp;

    private long totalStrongFlashDuration;

    private long totalStrongFlashStarts;

    private long totalWeakFlashDuration;

    private long totalWeakFlashStarts;

    private TransmissionCounter totalTransmission;

    private TransmissionCounter totalCommunication;

    private long totalDataTransferred;

    private long totalCompressedDataTransferred;

    private long totalCompressedDataAsUncompressed;

    private long totalFramesTransmitted;

    private long totalAcksReceived;

    private long totalAckStrengthReceived;

    private long totalExtraDisplayUpdates;

    /**
     * For this primitive boolean, Lombok names the accessors isFirst and setFirst, not getFirst.
     */
    private boolean first;
}
