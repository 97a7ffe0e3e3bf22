/*
 * Cumulative per-label statistics persisted as a row of running totals for flashing, transmission
 * and communication blocks, data volume, frames, acknowledgements and extra display updates. Most
 * mutators add to one or more totals and then stamp the transient lastUpdated with the wall clock.
 * Flash time is not added directly. startFlashCounter opens a timer with an expected end,
 * aggregateElapsedFlash credits elapsed time up to a given instant or up to that end, and
 * stopFlashCounter closes the timer early. Only the three flash-timer methods are synchronized.
 * The transient fields live only in memory and are lost when the row is reloaded.
 */
package se.tortevio.esl.timeline.entity;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Table(name = "pricerlabel_timeline_stats")
@Data
@NoArgsConstructor
public class PricerLabelTimelineStatsEntity {
	
	private static final Logger log = LogManager.getLogger(PricerLabelTimelineStatsEntity.class);
	
	@Id
	@GeneratedValue
	private Long id;
	private String barcode;
	private Date timestamp;
	
	private long totalStrongFlashDuration;
	private long totalStrongFlashStarts;
	private long totalWeakFlashDuration;
	private long totalWeakFlashStarts;

	/**
	 * Created by the argument constructor; an instance built with the no-arg constructor needs
	 * these set before addTransmissionBlock or addCommunicationBlock is called.
	 */
	private TransmissionCounterEmbeddable totalTransmission;
	private TransmissionCounterEmbeddable totalCommunication;
	
	private long totalDataTransferred;
	private long totalCompressedDataTransferred;
	private long totalCompressedDataAsUncompressed;
	private long totalFramesTransmitted;
	
	private long totalAcksReceived;
	private long totalAckStrengthReceived;
	
	private long totalExtraDisplayUpdates;

	
	/**
	 * A new instance starts with latest true and first false.
	 */
	private boolean latest;
	private  boolean first;
	
	//==============================================================================================
	// NOT PERSISTED DATA
	//==============================================================================================
	
	@Transient
	private Date lastUpdated;
	
	@Transient
	private Instant ongoingFlashTimer;
	@Transient
	private Instant ongoingFlashTimerEnd;
	@Transient
	private boolean ongoingFlashIsStrong;
	
	@Transient
	private boolean dummyEmptyEntityNeededNextSave;

	public PricerLabelTimelineStatsEntity(ValidESLBarcode barcode, Date timestamp) {
		this.barcode = barcode.getBarcode();
		this.timestamp = timestamp;
		
		this.totalTransmission = new TransmissionCounterEmbeddable();
		this.totalCommunication = new TransmissionCounterEmbeddable();
		
		this.latest = true;
		this.first = false;
	}

	public void increaseTotalFlashDuration(boolean strong, long duration) {
		if (strong) this.totalStrongFlashDuration += duration;
		else this.totalWeakFlashDuration += duration;
		updateLastUpdated();
	}
	/**
	 * Any running flash is credited first, so restarting does not lose earlier time. Example: a
	 * strong flash started at t=0 for 5000 ms and restarted at t=2000 credits 2000 ms to strong,
	 * then begins a fresh 5000 ms timer.
	 */
	public synchronized void startFlashCounter(boolean strong, long expectedFlashDurationMS) {
		aggregateElapsedFlash(Instant.now());
		if (strong) {
			totalStrongFlashStarts++;
			ongoingFlashIsStrong = true;
		}
		else {
			totalWeakFlashStarts++;
			ongoingFlashIsStrong = false;
		}
		ongoingFlashTimer = Instant.now();
		ongoingFlashTimerEnd = ongoingFlashTimer.plusMillis(expectedFlashDurationMS);
	}
	public synchronized void stopFlashCounter() {
		// Moving the end to now, unless it has already passed, makes the following aggregation take
		// the expired branch. It credits time only up to the earlier end and clears the timer.
		Instant now = Instant.now();
		if (ongoingFlashTimerEnd == null || now.isBefore(ongoingFlashTimerEnd)) ongoingFlashTimerEnd = now;
		aggregateElapsedFlash(now);
	}
	public synchronized void aggregateElapsedFlash(Instant now) { //aggregate elapsed flash duration up until timestamp (and trash stop timer if expired)
		if (ongoingFlashTimer == null) return; // No flash to aggregate
		// When the start is not before the end, for example with an expected duration of 0,
		// nothing is credited, the timer stays set and lastUpdated is untouched.
		if (ongoingFlashTimer.isBefore(ongoingFlashTimerEnd)) {
			// Example: start t=0, end t=3000. A call at t=1000 credits 1000 and moves the start to
			// 1000. A call at t=4000 credits 3000-1000=2000 and clears the timer, so at most the
			// expected 3000 ms is ever credited.
			if (now.isBefore(ongoingFlashTimerEnd)) {
				// Flash is ongoing, aggregate elapsed portion and then reset timer start to now
				long aggregateDuration = Duration.between(ongoingFlashTimer, now).toMillis();
				if (ongoingFlashIsStrong) totalStrongFlashDuration += aggregateDuration;
				else totalWeakFlashDuration += aggregateDuration;
				ongoingFlashTimer = now;
			} else {
				// Flash timer is expired, aggregate elapsed flash duration and then clear timer
				long aggregateDuration = Duration.between(ongoingFlashTimer, ongoingFlashTimerEnd).toMillis();
				if (ongoingFlashIsStrong) totalStrongFlashDuration += aggregateDuration;
				else totalWeakFlashDuration += aggregateDuration;
				ongoingFlashTimer = null;
				ongoingFlashTimerEnd = null;
			}
			updateLastUpdated();
		}
	}
	/**
	 * Each call counts one block and adds its duration to the embedded counter.
	 */
	public void addTransmissionBlock(long duration) {
		totalTransmission.increaseDuration(duration);
		totalTransmission.increaseBlocks(1L);
		updateLastUpdated();
	}
	public void addCommunicationBlock(long duration) {
		totalCommunication.increaseDuration(duration);
		totalCommunication.increaseBlocks(1L);
		updateLastUpdated();
	}
	
	public void increaseTotalUncompressedDataTransferred(int bytes) {
		this.totalDataTransferred += bytes;
		updateLastUpdated();
	}
	/**
	 * Compressed bytes also count toward totalDataTransferred, so that total covers all bytes
	 * sent. Example: 400 compressed bytes standing for 1000 uncompressed add 400, 400 and 1000 to
	 * the three totals.
	 */
	public void increaseTotalCompressedDataTransferred(int compressedBytes, int uncompressedBytes) {
		this.totalDataTransferred += compressedBytes;
		this.totalCompressedDataTransferred += compressedBytes;
		this.totalCompressedDataAsUncompressed += uncompressedBytes;
		updateLastUpdated();
	}
	public void increaseTotalFramesTransmitted(int frames) {
		this.totalFramesTransmitted += frames;
		updateLastUpdated();
	}
	
	/**
	 * Dividing totalAckStrengthReceived by totalAcksReceived gives the average acknowledgement
	 * strength.
	 */
	public void addAckReceived(int strength) {
		totalAcksReceived++;
		totalAckStrengthReceived += strength;
		updateLastUpdated();
	}
	
	public void addExtraDisplayUpdate() {
		totalExtraDisplayUpdates++;
		updateLastUpdated();
	}
	
	private void updateLastUpdated() {
		lastUpdated = new Date();
	}
}
