/*
 * Holds one timestamped snapshot of store-wide transmission statistics: duration and block
 * counters split by modulation, protocol, label and transceiver, plus stored averages.
 */
package se.tortevio.esl.timeline.model;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString, so equality compares every counter
 * and average.
 */
@Data
public class StoreTimelineStats {
	private Long 					id;
	private Date 					timestamp;
	private TransmissionCounter 	totalTransmission;
	private TransmissionCounter 	totalTransmissionModulationPp4;
	private TransmissionCounter 	totalTransmissionModulationPp16;
	private TransmissionCounter 	totalTransmissionProtocolSegment;
	private TransmissionCounter 	totalTransmissionProtocolDm;
	private TransmissionCounter 	totalTransmissionProtocolWarp;
	private TransmissionCounter 	totalTransmissionProtocolIrKey;
	private TransmissionCounter 	totalLabelTransmission;
	private TransmissionCounter 	totalLabelCommunication;
	private TransmissionCounter 	totalTransceiverTransmission;
	/**
	 * Unset averages read 0.0 while unset counters read null; nothing here derives the averages
	 * from the counters.
	 */
	private double 					totalAverageLabelTransmissionDuration;
	private double 					totalAverageLabelTransmissionBlocks;
	private double 					totalAverageLabelCommunicationDuration;
	private double 					totalAverageLabelCommunicationBlocks;
}
