/*
 * Contract for creating, replacing, looking up and clearing named Ehcache caches, each created
 * with a CacheEntryFactory that fills missing entries when they are read.
 */
package se.tortevio.basesupport.cache;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

public interface CacheFactory {
    void createCache(CacheName name, CacheEntryFactory factory, int timeToLive);
    void createCache(CacheName name, CacheConfiguration configuration, CacheEntryFactory factory);
    void replaceCache(CacheName name, CacheEntryFactory factory, int timeToLive);

    Ehcache getCache(CacheName name);
    void clearAllCaches();
}
