/*
 * Defines a persistent snapshot of aggregated transmission statistics at one timestamp, stored as
 * one row of store_timeline_stats. Ten duration-and-block counters are embedded as column groups
 * in the same row, next to four averaged figures. The timestamped constructor starts every counter
 * at zero so callers can accumulate into them in place. Only changed columns are written on
 * update, which keeps repeated counter increments on a loaded row narrow.
 */
package se.tortevio.esl.timeline.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.annotations.DynamicUpdate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DynamicUpdate makes Hibernate build each UPDATE from the modified columns only, instead of
 * rewriting all counter columns.
 */
@Entity
@DynamicUpdate
@Data
@Table(name = "store_timeline_stats")
@NoArgsConstructor
public class StoreTimelineStatsEntity {

    private static final Logger log = LogManager.getLogger(StoreTimelineStatsEntity.class);

    @Id
	@GeneratedValue
	private Long id;
    
    private Date timestamp;
    
    /**
     * Each counter is an embedded value, so its duration and blocks become columns of this table
     * and not a separate row.
     */
    private TransmissionCounterEmbeddable totalTransmission;
    private TransmissionCounterEmbeddable totalTransmissionModulationPp4;
    private TransmissionCounterEmbeddable totalTransmissionModulationPp16;
    private TransmissionCounterEmbeddable totalTransmissionProtocolSegment;
    private TransmissionCounterEmbeddable totalTransmissionProtocolDm;
    private TransmissionCounterEmbeddable totalTransmissionProtocolWarp;
    private TransmissionCounterEmbeddable totalTransmissionProtocolIrKey;
    private TransmissionCounterEmbeddable totalLabelTransmission;
    private TransmissionCounterEmbeddable totalLabelCommunication;
    private TransmissionCounterEmbeddable totalTransceiverTransmission;
    /**
     * The averages are plain doubles that start at 0.0 and are never derived from the counters in
     * this class; whatever fills them must set them explicitly.
     */
    private double totalAverageLabelTransmissionDuration;
    private double totalAverageLabelTransmissionBlocks;
    private double totalAverageLabelCommunicationDuration;
    private double totalAverageLabelCommunicationBlocks;

    /**
     * Unlike the no-argument constructor, which leaves every counter null, this one creates zeroed
     * counters, so increaseDuration and increaseBlocks can be called on them directly.
     */
    public StoreTimelineStatsEntity(Date timestamp) {
        this.timestamp = timestamp;
        this.totalTransmission = new TransmissionCounterEmbeddable();
        this.totalTransmissionModulationPp4 = new TransmissionCounterEmbeddable();
        this.totalTransmissionModulationPp16 = new TransmissionCounterEmbeddable();
        this.totalTransmissionProtocolSegment = new TransmissionCounterEmbeddable();
        this.totalTransmissionProtocolDm = new TransmissionCounterEmbeddable();
        this.totalTransmissionProtocolWarp = new TransmissionCounterEmbeddable();
        this.totalTransmissionProtocolIrKey = new TransmissionCounterEmbeddable();
        this.totalLabelTransmission = new TransmissionCounterEmbeddable();
        this.totalLabelCommunication = new TransmissionCounterEmbeddable();
        this.totalTransceiverTransmission = new TransmissionCounterEmbeddable();
    }

}
