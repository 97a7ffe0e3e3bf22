/*
 * Mutable Lombok data class for one timestamped store event, like the label event but with no
 * barcode.
 */
package se.tortevio.esl.timeline.model;

import java.util.Date;

import lombok.Data;

@Data
public class StoreTimelineEvent {
    private Long id;
    private Date timestamp;
    private StoreTimelineEventType eventType;
    private String eventValue;
}
