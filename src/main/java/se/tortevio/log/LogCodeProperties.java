/*
 * Mutable per-code record of when a message was last let through and how often it repeated, as
 * kept in FrequencyFilter's cache.
 */
package se.tortevio.log;

class LogCodeProperties {

	long lastTimeSent = 0;
	int repetitions = 0;

	public LogCodeProperties(long lastSent, int repets) {
		this.lastTimeSent = lastSent;
		this.repetitions = repets;
	}

	public long getLastTimeSent() {
		return lastTimeSent;
	}

	public void setLastTimeSent(long lastTimeSent) {
		this.lastTimeSent = lastTimeSent;
	}

	public int getRepetitions() {
		return repetitions;
	}

	public void setRepetitions(int repetitions) {
		this.repetitions = repetitions;
	}

	/**
	 * Not atomic; FrequencyFilter calls it only inside its synchronized filter method.
	 */
	public void incrementRepetitions() {
		this.repetitions = repetitions + 1;
	}

}
