package se.tortevio.basesupport.cache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * This class is a bridge between our own Cache Manager and Spring cache manager.
 * It exposes the Spring Cache Manager as a Spring bean, backed by the
 * ehcache manager of the cache factory.
 */
@Component
public class SpringCacheManager {

    @Autowired
    private CacheFactoryImpl cacheFactory;

    /**
     * Spring Cache Manager.
     *
     * @return a spring cache manager.
     */
    @Bean
    public org.springframework.cache.CacheManager getCacheManager() {
      // Wraps the very manager of CacheFactoryImpl, so Spring cache use and CacheFactory see the
      // same caches.
      return new EhCacheCacheManager(cacheFactory.getCacheManager());
    }

}
