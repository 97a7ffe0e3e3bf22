package se.tortevio.plframetransmission.roam;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Getter;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * This is where all requests that needs to be sent at desired time intervals is kept. Internal use only.
 */
public class RoamRequestStore
{
    private static final Logger logger = LogManager.getLogger(RoamRequestStore.class);

    /**
     * Internal class used to track the level the different requests are scheduled at. Internal use only.
     */

    @Getter
    private class ScheduledRequest
    {
        private final PLFTRequest request;
        private final RoamLevel level;
        @ConstructorProperties({ "plftRequest", "level" })
        public ScheduledRequest(final PLFTRequest request, final RoamLevel level)
        {
            this.request = request;
            this.level = level;
        }
    }

    /**
     * Invariant kept under lock: a barcode is a key here exactly when its request sits in the set
     * of the level recorded for it, so each barcode has at most one scheduled request.
     */
    private final Map<ValidESLBarcode, ScheduledRequest> scheduledByBarcode = new HashMap<>();
    private final Map<RoamLevel, Set<PLFTRequest>> requestsByLevel = new HashMap<>();
    private final Object lock = new Object();

    /**
     * The constructor will create an empty set for each of the roam levels
     */
    public RoamRequestStore()
    {
        // Every level gets a set up front, so requestsByLevel.get(level) never returns null in the
        // methods below.
        for (RoamLevel roamLevel : RoamLevel.values())
        {
            requestsByLevel.put(roamLevel, new HashSet<>());
        }
    }



    /**
     * Synchronously takes all the pending requests at a given level, and keeps tracks of the fact that those have been taken
     * @param level the level for which we want to take all the pending requests
     * @return all the pending requests at the defined level
     */
    public Set<PLFTRequest> takeRequests(RoamLevel level)
    {
        Set<PLFTRequest> ret;
        synchronized (lock)
        {
            // The existing set is handed over to the caller and replaced, not copied or cleared.
            // Later schedule calls go into the new set and cannot change what the caller holds.
            ret = requestsByLevel.get(level); 
            requestsByLevel.put(level, new HashSet<>());

            for (PLFTRequest request2 : ret)
            {
                // Dropping the barcode mapping keeps the invariant, so taken requests report as
                // not scheduled and can be scheduled again.
                scheduledByBarcode.remove(request2.getBarcode()); 
            }
        }

        return ret;
    }

    /**
     * Synchronously schedules a request at the given level, and keeps track of that information
     * @param request the request to be scheduled
     * @param level the level the request needs to be roamed at
     */
    public void schedule(PLFTRequest request, RoamLevel level)
    {
        synchronized (lock)
        {
            // Rescheduling always replaces the old entry, even at the same level, so a barcode is
            // never in two level sets.
            ScheduledRequest previous = scheduledByBarcode.get(request.getBarcode());
            if (previous != null)
            {
                logger.debug("L65925 : {}  Already scheduled for roaming, rescheduling with new level.", request.getBarcode());
                scheduledByBarcode.remove(request.getBarcode());
                // Removal uses the stored request, because the new request for the same barcode
                // may not equal the old one.
                requestsByLevel.get(previous.getLevel()).remove(previous.getRequest());
            }

            logger.debug("L65927 : {} Scheduled for roaming at level {}.", request.getBarcode(), level);
            scheduledByBarcode.put(request.getBarcode(), new ScheduledRequest(request, level));
            requestsByLevel.get(level).add(request);
        }
    }

    /**
     * Synchronously unschedules any request which might be waiting for the specific barcode provided. If no such request is found,
     * nothing happens, no error is thrown
     * @param barcode the barcode to search for in the scheduled request map
     * @return the unscheduled request, or null if none was scheduled
     */
    public PLFTRequest unschedule(ValidESLBarcode barcode)
    {
        synchronized (lock)
        {
            // Both maps are updated together under the lock so the invariant holds for other
            // threads.
            ScheduledRequest previous = scheduledByBarcode.get(barcode);
            if (previous != null)
            {
                logger.debug("L65926 : {} Unscheduled from roam scheduler", barcode);
                scheduledByBarcode.remove(barcode);
                requestsByLevel.get(previous.getLevel()).remove(previous.getRequest());
                return previous.getRequest();
            }
        }
        return null;
    }

    /**
     * Synchronously checks with the request store if any request for the given barcode is scheduled for roaming or not.
     * @param barcode the barcode to search for in the scheduled request map
     */
    public boolean isScheduled(ValidESLBarcode barcode)
    {
        synchronized (lock)
        {
            return scheduledByBarcode.containsKey(barcode);
        }
    }
}
