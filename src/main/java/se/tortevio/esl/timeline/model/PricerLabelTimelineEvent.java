/*
 * Mutable Lombok data class for one timestamped event on a label, identified by barcode, whose
 * typed value is kept as text.
 */
package se.tortevio.esl.timeline.model;

import java.util.Date;

import lombok.Data;

@Data
public class PricerLabelTimelineEvent {
    private Long id;
    private String barcode;
    private Date timestamp;
    private PricerLabelTimelineEventType eventType;
    private String eventValue;
}
