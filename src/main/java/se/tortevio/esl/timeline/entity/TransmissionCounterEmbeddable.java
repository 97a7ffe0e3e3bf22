/*
 * Holds a pair of running totals, a duration and a block count, embedded as columns in an owning
 * entity. Callers add to them in place through the increase methods.
 */
package se.tortevio.esl.timeline.entity;

import java.beans.ConstructorProperties;

import javax.persistence.Embeddable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
public class TransmissionCounterEmbeddable {
    private static final Logger log = LogManager.getLogger(TransmissionCounterEmbeddable.class);

    private long duration;
    private long blocks;

    /**
     * Maps the constructor arguments to the duration and blocks properties by name for tools that
     * build beans through constructors.
     */
    @ConstructorProperties({"duration", "blocks"})
    public TransmissionCounterEmbeddable(long duration, long blocks) {
        this.duration = duration;
        this.blocks = blocks;
    }

    /**
     * Adds amount to the running total; a negative amount lowers it.
     */
    public void increaseDuration(long amount) {
        this.duration += amount;
    }

    public void increaseBlocks(long amount) {
        this.blocks += amount;
    }
}
