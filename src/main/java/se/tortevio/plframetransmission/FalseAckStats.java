/*
 * Counts frames and false acknowledgements and reports the false-ack share as a whole percentage.
 * Increments and reset are synchronized on the instance, but the getters are not. clone builds a
 * new object with the same two counts.
 */
package se.tortevio.plframetransmission;

public class FalseAckStats implements Cloneable ,IFalseAckStats {
	private int totalFrames;
	private int falseAcks;

	public FalseAckStats() {
		totalFrames = 0;
		falseAcks = 0;
	}

	FalseAckStats(int totalFrames, int falseAcks) {
		this.totalFrames = totalFrames;
		this.falseAcks = falseAcks;
	}

	@Override
	public int getTotalFrames() {
		return totalFrames;
	}

	@Override
	public int getFalseAcks() {
		return falseAcks;
	}

	@Override
	public synchronized void reset() {
		totalFrames = 0;
		falseAcks = 0;
	}

	@Override
	public synchronized void incrementTotalFrames() {
		totalFrames++;
	}

	@Override
	public synchronized void incrementFalseAcks() {
		falseAcks++;
	}

	@Override
	public int getFalseAckPercentage() {
		if (totalFrames == 0)
			return 0;
		// Integer division truncates: 7 false acks in 30 frames gives 700/30 = 23. Zero frames
		// returns 0 instead of dividing by zero.
		return ((falseAcks * 100) / totalFrames);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return new FalseAckStats(this.totalFrames, this.falseAcks);
	}

	@Override
	public String toString() {
		return "FalseAckStats(totalFrames=" + this.getTotalFrames()
				+ ", falseAcks=" + this.getFalseAcks() + ")";
	}

}
