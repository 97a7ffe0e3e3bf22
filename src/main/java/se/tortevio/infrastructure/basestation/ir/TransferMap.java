package se.tortevio.infrastructure.basestation.ir;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;

/**
 * Bounded map shared between threads. put blocks while the map is full, and removals wake the
 * blocked callers. entries and size are only changed while holding lock.
 */
public class TransferMap<K, V> {
    private final static Logger log = LogManager.getLogger(TransferMap.class);

    private final Map<K, MapEntry> entries = new HashMap<>();
    private final int capacity;
    /**
     * Kept equal to entries.size(). It is volatile so getSize() can be read without taking lock.
     */
    private volatile int size;

    private final Object lock = new Object();

    public class MapEntry {
        private final long creationTime;
        private final V value;

        public MapEntry(V value) {
            creationTime = System.currentTimeMillis();
            this.value = value;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public V getValue() {
            return value;
        }
    }

    /**
     * Create a new map. Adding an entry blocks while the map holds as many entries as the capacity.
     * 
     * @param initialCapacity the maximum number of entries in the map
     */
    public TransferMap(int initialCapacity) {
        capacity = initialCapacity;
    }

    public void put(K id, V value) throws InterruptedException {
        synchronized (lock) {
            log.trace("L80208 : TransferMap size is : " + size + " before adding.");

            // Waits in a loop so every wakeup re-checks for free space. put blocks while size >=
            // capacity, so with capacity 0 it never returns unless interrupted.
            while (size > capacity - 1) {
                lock.wait();
            }
            // A duplicate key throws PricerRuntimeException. Ids must be unique while they are in
            // the map.
            if (entries.put(id, new MapEntry(value)) != null) {
                log.error("L65971 : Internal error, Request id overwritten, not allowed.");
                throw new PricerRuntimeException("Internal error, Request id overwritten, not allowed.");
            }
            size++;
            log.trace("L67152 : Map after add: {} ", entries.keySet());
        }
    }

    /**
     * Remove an element from the map.
     * @param id the key
     * @return the removed element or null if no such element exists
     */
    public V remove(K id) {
        synchronized (lock) {
            log.trace("L67153 : Map before remove: {} ", entries.keySet());
            V result = null;

            MapEntry mapEntry = entries.remove(id);
            if (mapEntry != null) {
                result = mapEntry.getValue();
                updateSizeAfterRemoval();
            }
            // notifyAll runs even when nothing was removed. Waiting put callers just re-check and
            // wait again.
            lock.notifyAll();
            return result;
        }
    }

    /**
     * Get creation time of the first entry returned by the map's iterator
     * 
     * @return Creation time in millisecond format for e.g. System.currentTimeMillis(), or 0 if the map is empty
     */
    public long getOldestCreationTime() {
        long oldest = 0;
        synchronized (lock) {
            if (getSize() > 0) {
                Map.Entry<K, MapEntry> firstKeyValue = entries.entrySet().iterator().next();
                oldest = firstKeyValue.getValue().getCreationTime();
            }
            lock.notifyAll();
            return oldest;
        }
    }

    /**
     * Removes entries that where created at a time before the last valid creation time
     * 
     * @param lastValidCreationTime Creation time of a IRFrame in millisecond. In clean up cases for e.g. current date
     *        time (System.currentTimeMillis());
     * @return List of removed items
     */
    public List<V> removeEntriesOlderThan(long lastValidCreationTime) {

        List<V> itemsToCleanList = new ArrayList<>();

        synchronized (lock) {

            // Removal goes through the iterator so the HashMap is not modified behind the loop.
            // The comparison is strict: an entry created exactly at lastValidCreationTime is kept.
            Iterator<Map.Entry<K, MapEntry>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<K, MapEntry> record = it.next();

                // If the entries creation time is smaller than the last valid creation time it should be cleaned
                if(record.getValue().getCreationTime() < lastValidCreationTime) {
                    log.debug("L65979 : Found old item id: " + record.getKey() + ", creation time: " + record.getValue().getCreationTime()
                            + " time out time: " + lastValidCreationTime);
                    itemsToCleanList.add(record.getValue().getValue());
                    it.remove();
                    updateSizeAfterRemoval();
                }
            }

            // Wakes put callers that were blocked on a full map.
            lock.notifyAll();

        } // Synchronization block

        log.trace("L67154 : Map after clean remove: {} ", entries.keySet());
        log.trace("L67155 : Entries to clean: {} ", itemsToCleanList);

        return itemsToCleanList;

    }

    /**
     * Removes entries created before the current time plus 10 ms.
     * @return List of removed items
     */
    public List<V> removeStaleEntries() {

        synchronized (lock) {

            // Intrinsic locks are reentrant, so the synchronized block inside
            // removeEntriesOlderThan does not block here. The 10 ms margin also counts entries
            // created in the same millisecond as this call as stale.
            List<V> itemsToCleanList = removeEntriesOlderThan(System.currentTimeMillis() + 10L);

            // Wakes put callers that were blocked on a full map.
            lock.notifyAll();
            return itemsToCleanList;

        } // Synchronization block

    }

    /**
     * The caller must hold lock. Throws if the map is empty while the counter is not zero.
     */
    private void updateSizeAfterRemoval() {
        size--;
        if (entries.size() == 0 && size != 0) {
            log.error("L65970 : Internal error, request changes size during transmission, not allowed.");
            throw new PricerRuntimeException(
                    "Internal error, request changes size during transmission, not allowed.");
        }
    }

    public int getSize() {
        return size;
    }

}
