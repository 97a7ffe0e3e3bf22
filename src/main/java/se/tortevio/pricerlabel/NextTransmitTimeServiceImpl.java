/*
 * Keeps each label's next transmit time in memory, keyed by label id, and indexes the same ids by
 * time in a sorted map. Setting a time first purges all index buckets whose time has already
 * passed. Every method is synchronized on the service, so both maps change together.
 */
package se.tortevio.pricerlabel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;

@Service("NextTransmitTimeService")
public class NextTransmitTimeServiceImpl implements NextTransmitTimeService {
    private static final Logger logger = LogManager.getLogger(NextTransmitTimeServiceImpl.class);
    /**
     * Label id to its latest registered time; this is the source for lookups.
     */
    private final Map<Long, Long> nextTransmitTimes = new HashMap<Long, Long>();
    /**
     * Time to the label ids registered at that time, kept sorted so past times can be dropped as
     * one range.
     */
    private final TreeMap<Long, List<Long>> idsByTransmitTime = new TreeMap<>();

    public static NextTransmitTimeService getInstance() {
        return PricerApplicationContextHolder.getBean(NextTransmitTimeService.class);
    }

    @Override
    public synchronized long getNextTransmitTime(final ValidESLBarcode barcode) {
        if (barcode.isBroadcastESL()) {
            return 0L;
        }

        Long nextTransmitTime = nextTransmitTimes.get(barcode.getPLId());
        return nextTransmitTime == null ? 0L : nextTransmitTime;
    }

    @Override
    public synchronized void setNextTransmitTime(final ValidESLBarcode barcode, long time) {
        removeExpired();

        if (barcode.isBroadcastESL()) {
            return;
        }

        // Times more than ten minutes ahead are capped to one minute from now
        if (time - System.currentTimeMillis() > 600000L) {
            time = System.currentTimeMillis() + 60000L;
        }

        nextTransmitTimes.put(barcode.getPLId(), time);
        // An id that was set earlier stays in its old bucket as well; removeExpired tolerates
        // this.
        idsByTransmitTime.computeIfAbsent(time, t -> new ArrayList<>()).add(barcode.getPLId());

        if (logger.isDebugEnabled()) {
            logger.debug("L42347 : {} Next Transmit Time: {}/{} registered", barcode, time, DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(time)));
        }
    }

    private void removeExpired() {
        // Covers keys from 0 up to, but not including, the current time.
        Iterator<Map.Entry<Long, List<Long>>> it = idsByTransmitTime.subMap(0L, System.currentTimeMillis()).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, List<Long>> entry = it.next();
            for (Long id : entry.getValue()) {
                // Removes only if the id still maps to this bucket's time: if label 5 was set to
                // t1 and later to t2, purging t1 keeps t2.
                nextTransmitTimes.remove(id, entry.getKey());
            }

            it.remove();
        }
    }
}
