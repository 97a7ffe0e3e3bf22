/*
 * Counter operations for false acknowledgements: two counts, increments, reset and their ratio as
 * a percentage.
 */
package se.tortevio.plframetransmission;

public interface IFalseAckStats {
	public int getTotalFrames();
	public int getFalseAcks();
	public void reset();
	public void incrementTotalFrames();
	public void incrementFalseAcks();
	public int getFalseAckPercentage();
}
