/*
 * Entries are evicted in insertion order, because LinkedHashMap calls removeEldestEntry after
 * every put.
 */
package se.tortevio.commons.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a fixed number of entries. Putting one more drops the entry that was
 * put first.
 */
public class LimitedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxEntries;

    public LimitedHashMap(int maxEntries) {
        super();
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With maxEntries 2, putting a, b and c drops a; putting an existing key again does not
        // move it.
        return size() > maxEntries;
    }
}
