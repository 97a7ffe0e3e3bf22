/*
 * Holds an LED flash request made of a requested time, a strong-LED flag and an optional stats
 * job. The time is mapped onto a fixed step table that yields both a rounded time and an LED
 * level. Processing a request attaches the stats job as a post-transmission job.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;

/**
 * support class for LED related stuff
 */
@Data
public class PLRequestTypeDataLED implements PLRequestTypeData {

    /**
     * Both tables share the same keys, and Short.MAX_VALUE acts as a sentinel so that every short
     * time finds a step at or above it.
     */
    static private TreeSet<Short> timeSteps =  new TreeSet<>();
    static private Map<Short,Byte> ledLevels = new HashMap<>();
    static {
        timeSteps.add((short) 0);     ledLevels.put((short) 0, (byte) 0);
        timeSteps.add((short) 4);     ledLevels.put((short) 4, (byte) 1);
        timeSteps.add((short) 8);     ledLevels.put((short) 8, (byte) 2);
        timeSteps.add((short) 30);    ledLevels.put((short) 30, (byte) 3);
        timeSteps.add((short) 60);    ledLevels.put((short) 60, (byte) 4);
        timeSteps.add((short) 300);   ledLevels.put((short) 300, (byte) 5);
        timeSteps.add((short) 900);   ledLevels.put((short) 900, (byte) 6);
        timeSteps.add((short) 1800);  ledLevels.put((short) 1800, (byte) 7);
        timeSteps.add(Short.MAX_VALUE);ledLevels.put(Short.MAX_VALUE, (byte) 7);
    }
    /**
     * The raw time is hidden, so callers read it only through the rounded time or the level.
     */
    @Getter(AccessLevel.PRIVATE)
    private final short time;
    private final boolean strongLed;

    private final FlashLedStatsJob ledStats;

    /**
     * Round to nearest to larger value
     */
    public short getRoundedTime() {
        return roundTime(this.time);
    }

    /**
     * @return LED level
     */
    public byte getLedLevel() {
        return ledLevelFor(this.time);
    }

    /**
     * Picks the smallest step at or above the time: 5 maps to step 8 and level 2, 2000 maps to the
     * sentinel and level 7, and a negative time maps to level 0.
     */
    public static byte ledLevelFor(short requestedTime) {
        return ledLevels.get(timeSteps.tailSet(requestedTime).first());
    }

    public static short roundTime(short requestedTime) {
        // Caps the time at 1800 so the sentinel is never returned as a time; 4 stays 4 and 5
        // becomes 8.
        if (requestedTime > 1800) return 1800;
        return timeSteps.tailSet(requestedTime).first();
    }

    /**
     * Adds the LED stats job to the request, if there is one.
     */
    @Override
    public void process(PLRequest request) {
        if (this.ledStats != null) {
            request.addPostTransmissionJob(this.ledStats);
        }
    }

    @ConstructorProperties({"time", "strongLed", "ledStats"})
    public PLRequestTypeDataLED(short time, boolean strongLed, FlashLedStatsJob ledStats) {
        this.time = time;
        this.strongLed = strongLed;
        this.ledStats = ledStats;
    }

    /**
     * Builds a new stats job from the request's barcode and the given mode, separate from the
     * stored ledStats.
     */
    public void applyLedMode(PLRequest request, FlashLedStatsJob.LedMode ledMode, int strongLedTime) {
        request.addPostTransmissionJob(FlashLedStatsJob.create(request.getBarcode(), ledMode, strongLedTime));
    }
}
