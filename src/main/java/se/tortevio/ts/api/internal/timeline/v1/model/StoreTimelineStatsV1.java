/*
 * One store statistics sample in StoreTimelineUpdateRequestV1's stats list. It holds
 * TransmissionCounter totals overall, per modulation, per protocol, and for labels and
 * transceivers, plus four averages kept as doubles.
 */
package se.tortevio.ts.api.internal.timeline.v1.model;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.esl.timeline.model.TransmissionCounter;

/**
 * One store statistics sample as sent to the timeline service.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoreTimelineStatsV1 {

    private Instant timestamp;

    private TransmissionCounter totalTransmission;

    /**
     * The all-args constructor takes these ten TransmissionCounter values in field order, so
     * reordering fields silently swaps counters at call sites.
     */
    private TransmissionCounter totalTransmissionModulationPp4;

    private TransmissionCounter totalTransmissionModulationPp16;

    private TransmissionCounter totalTransmissionProtocolSegment;

    private TransmissionCounter totalTransmissionProtocolDm;

    private TransmissionCounter totalTransmissionProtocolWarp;

    private TransmissionCounter totalTransmissionProtocolIrKey;

    private TransmissionCounter totalLabelTransmission;

    private TransmissionCounter totalLabelCommunication;

    private TransmissionCounter totalTransceiverTransmission;

    /**
     * Primitive doubles default to 0.0 under the no-args constructor, so an unset average cannot
     * be told apart from a real zero.
     */
    private double totalAverageLabelTransmissionDuration;

    private double totalAverageLabelTransmissionBlocks;

    private double totalAverageLabelCommunicationDuration;

    private double totalAverageLabelCommunicationBlocks;
}
