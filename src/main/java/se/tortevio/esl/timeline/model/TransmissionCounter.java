/*
 * Pairs a duration with a block count, both zero until set.
 */
package se.tortevio.esl.timeline.model;

import lombok.Data;

@Data
public class TransmissionCounter {
	private long duration;
	private long blocks;
}
