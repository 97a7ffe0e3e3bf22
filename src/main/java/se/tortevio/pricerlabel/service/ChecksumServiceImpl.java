/*
 * Stores checksum request states in memory, keyed by ids that increase from 1. createResult
 * registers a new PENDING id, setState records a result only for ids still stored, and getState
 * hands a final state out once. All three methods synchronize on the instance, so the map and
 * pruning stay consistent across threads.
 */
package se.tortevio.pricerlabel.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumState;

@Service("ChecksumService")
public class ChecksumServiceImpl implements ChecksumService {
    private static final Logger log = LogManager.getLogger(ChecksumServiceImpl.class);
    /**
     * The loop prunes only while size exceeds this. With 26 entries, one is removed and the new
     * one makes 26 again, so at most 26 entries are kept after createResult.
     */
    private static final int MAX_STORED = 25;
    private final Map<Long, ChecksumState> states = new HashMap<>();
    /**
     * Static, so ids keep increasing across instances and never repeat within the JVM. A smaller
     * id is therefore always an older request.
     */
    private static final AtomicLong nextId = new AtomicLong(1);
    public ChecksumServiceImpl() {}

    @Override
    public synchronized ChecksumResult createResult() {
        log.debug("L45047 : Pre-Creating checksumResult.");
        // Each pass scans every key for the smallest, that is the oldest, id and removes it.
        while (states.size() > MAX_STORED) {
            log.debug("L45048 : ChecksumResult Store full, removing oldest id.");
            Long oldestId = Long.MAX_VALUE;
            for (Long id : states.keySet()) {
                if (id < oldestId) {
                    oldestId = id;
                }
            }
            if (oldestId < Long.MAX_VALUE) {
                states.remove(oldestId);
                log.debug("L44588 : Pruning id {} from ChecksumService", oldestId);
            }
        }
        // The id is stored as PENDING before it is returned, so a setState for it is accepted from
        // then on.
        long id = nextId.getAndIncrement();
        states.put(id, ChecksumState.PENDING);
        log.debug("L45054 : Creating checksumResult with id: {}", id);
        return new ChecksumResult(ChecksumResult.Result.PENDING, id);
    }

    @Override
    public synchronized ChecksumState getState(Long id) {
        ChecksumState state = states.get(id);
        if (state == null) {
            log.debug("L45049 : No checksum request for id: {}", id);
            return ChecksumState.NO_SUCH_CHECKSUM_REQUEST;
        }
        // A PENDING entry stays so it can be polled again. Any other state is removed on read, so
        // a second getState for the same id returns NO_SUCH_CHECKSUM_REQUEST.
        if (state == ChecksumState.PENDING) {
            log.debug("L45050 : Checksum request still pending for id: {}", id);
        } else {
            log.debug("L45051 : Checksum state exists and is returned (and removed) for id: {}, state: {}", id, state);
            states.remove(id);
        }
        return state;
    }

    @Override
    public synchronized void setState(Long id, ChecksumState state) {
        // Results for ids that were pruned, already read, or never created are only logged, never
        // stored.
        if (states.containsKey(id)) {
            states.put(id, state);
            log.debug("L45052 : Checksum state for id: {} is set to: {}", id, state);
        } else {
            log.debug("L45053 : Checksum state for id: {} is set to: {} but has no corresponding request.", id, state);
        }
    }
}
