package se.tortevio.basesupport.cache;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PreDestroy;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Instantiate all caches in this class.
 */
@Service("CacheFactory")
public class CacheFactoryImpl implements CacheFactory {
    private static final Logger log = LogManager.getLogger(CacheFactoryImpl.class);

    private CacheManager cacheManager;
    /**
     * The write lock guards creation and replacement. getCache takes the read lock, so it never
     * sees a cache between its removal and re-creation.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    public CacheFactoryImpl() {
        // The path is relative and resolves against the working directory, e.g.
        // config/advanced/ehcache.xml on Unix.
        this.cacheManager = new CacheManager("config" + File.separator + "advanced" + File.separator + "ehcache.xml");
    }

    public CacheFactoryImpl(String customConfig) {
        this.cacheManager = new CacheManager(customConfig);
    }

    /**
     * On bean shutdown, remove all caches from memory.
     */
    @PreDestroy
    public void init() {
        // Every method uses cacheManager, so none may be called after this runs.
        this.cacheManager.shutdown();
        this.cacheManager = null;
    }

    /**
     * Create and define a new cache.
     * @param cacheName name of the cache
     * @param factory the cache loader which is associated with this cache, if not cache value is found by default this loader should be used.
     * @param expirySecs time out for each cache value
     */
    @Override
    public void createCache(CacheName cacheName, CacheEntryFactory factory, int expirySecs) {
        Lock lock = this.lock.writeLock();
        try {
            lock.lock();
            // addCache throws if the name is already registered; replaceCache swaps an existing
            // cache.
            createCache(cacheName.toString(), expirySecs, factory);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Create and define a new cache.
     * @param cacheName name of the cache
     * @param factory the cache loader which is associated with this cache, if not cache value is found by default this loader should be used.
     */
    @Override
    public void createCache(CacheName cacheName, CacheConfiguration configuration, CacheEntryFactory factory) {
        Lock lock = this.lock.writeLock();
        try {
            lock.lock();
            // The passed configuration is changed: its name is overwritten with the CacheName.
            configuration.setName(cacheName.toString());
            createCache(configuration, factory);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void replaceCache(CacheName cacheName, CacheEntryFactory factory, int expirySecs) {
        Lock lock = this.lock.writeLock();
        try {
            lock.lock();
            String name = cacheName.toString();
            // Removing first is required, since addCache rejects a name that already exists.
            cacheManager.removeCache(name);
            createCache(name, expirySecs, factory);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Holds at most 100,000 elements in memory, with no disk overflow and not eternal. expirySecs
     * is both time-to-live and time-to-idle, so with 3600 an entry lives at most an hour even when
     * read constantly.
     */
    private void createCache(String cacheName, int expirySecs, CacheEntryFactory factory) throws CacheException {
        // creates the cache with cacheName
        cacheManager.addCache(new Cache(cacheName, 100000, false, false, expirySecs, expirySecs));

        // add decorators to the cache
        Ehcache memoryCache = cacheManager.getEhcache(cacheName);
        // The decorator makes get() on a missing key call the factory and store its result.
        // Replacing the registered cache makes later getEhcache lookups return the decorator.
        SelfPopulatingCache pop = new SelfPopulatingCache(memoryCache, factory);
        cacheManager.replaceCacheWithDecoratedCache(memoryCache, pop);
    }

    /**
     * Same decoration as above, but size and expiry come from the configuration.
     */
    private void createCache(CacheConfiguration configuration, CacheEntryFactory factory) throws CacheException {
        // creates the cache with cacheName
        cacheManager.addCache(new Cache(configuration));

        // add decorators to the cache
        Ehcache memoryCache = cacheManager.getEhcache(configuration.getName());
        SelfPopulatingCache pop = new SelfPopulatingCache(memoryCache, factory);
        cacheManager.replaceCacheWithDecoratedCache(memoryCache, pop);
    }


    /**
     * Gets an existing cache from the cacheManager, be aware that this
     * may fail if the cache is not there.
     * @param cacheName name of the requested cache
     * @return the ehcache object, or null if not present.
     */
    @Override
    public Ehcache getCache(CacheName cacheName) {
        Lock lock = this.lock.readLock();
        try {
            lock.lock();
            String name = cacheName.toString();
            return cacheManager.getEhcache(name);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clearAllCaches() {
        // Clears contents only. The caches stay registered with their loaders.
        cacheManager.clearAll();
    }

    /**
     * Package-private so SpringCacheManager can expose this same manager to Spring.
     */
    CacheManager getCacheManager() {
        return cacheManager;
    }

}
