/*
 * Chain of deciders for changing a transmission priority: each decider holds the next one, and the
 * default changePriority forwards to it, logging at debug level when the chain ends.
 */
package se.tortevio.pricerlabel.request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

/*
 * Link in a chain of priority deciders. The base implementation hands the priority change on to the next decider.
 */
public abstract class PriorityChangeDecider {

    private static final Logger logger = LogManager.getLogger(PriorityChangeDecider.class);

    /**
     * volatile so that a next decider set on one thread is seen by changePriority on another.
     */
    private volatile PriorityChangeDecider next;

    /**
     * Passes this decider, not the incoming changePriority object, as the first argument, so each
     * link sees its immediate predecessor.
     */
    public void changePriority(final Object changePriority, final TransmissionPriority transmissionPriority, final PriorityOwner priorityOwner) {
        PriorityChangeDecider nextDecider = this.getNext();
        if (nextDecider != null) {
            nextDecider.changePriority(this, transmissionPriority, priorityOwner);
        } else {
            logger.debug("L44342 : {} No priority decider exists, unable to change priority", priorityOwner.getBarcode());
        }
    }

    public PriorityChangeDecider getNext() {
        return this.next;
    }

    public void setNext(final PriorityChangeDecider next) {
        this.next = next;
    }
}
