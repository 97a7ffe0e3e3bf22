/*
 * Mutable Lombok snapshot of a label's cumulative counters at one timestamp. The primitive long
 * totals default to zero, while the two TransmissionCounter fields stay null until set.
 */
package se.tortevio.esl.timeline.model;

import java.util.Date;

import lombok.Data;

@Data
public class PricerLabelTimelineStats {
    private Long id;
    private String barcode;
    private Date timestamp;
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
     * Because this is a boolean, Lombok names its accessors isFirst and setFirst.
     */
    private boolean first;
}
