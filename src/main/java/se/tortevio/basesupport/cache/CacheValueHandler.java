/*
 * Reads typed values from an Ehcache by key under three null policies: substitute a default, throw
 * on a null value, or return the raw value. All three share getUnsafeValue, which throws
 * IllegalArgumentException for a null cache or an absent element.
 */
package se.tortevio.basesupport.cache;

import java.io.Serializable;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Helper class to simplify handling of key values from cache.
 */
public class CacheValueHandler<T> {


    private static final Logger log = LogManager.getLogger(CacheValueHandler.class);

    /**
     * Only a null stored value is replaced by defaultValue; a null cache or a missing element
     * still throws.
     */
    public T getValue(Ehcache cache, Serializable key, T defaultValue) {
        T cachevalue = getUnsafeValue(cache, key);
        if (cachevalue == null) {
            log.debug("D36496 : Null value, returning default.");
            return defaultValue;
        }

        return cachevalue;
    }

     /**
      * Callers that require a value get a NullPointerException naming cache and key instead of a
      * null.
      */
     public T getValue(Ehcache cache, Serializable key) {
         T cachevalue = getUnsafeValue(cache, key);
         if (cachevalue == null) {
             log.error("E36497 : Getting non null-value from cache. Value is null. Cache: " + cache.getName() + " Key: "+ key);
             throw new NullPointerException("Value returned from cache: " + cache.getName() + " for key: "+ key + " was null") ;
         }
         return cachevalue;
     }

    /**
     * The cast is unchecked because of erasure, so a value of the wrong type fails with
     * ClassCastException where the caller uses it, not here.
     */
    @SuppressWarnings("unchecked")
    public T getUnsafeValue(Ehcache cache, Serializable key) {
        T cachevalue = null;
        if (cache == null) {
            log.error("E36498 : Cache cannot be null.");
            throw new IllegalArgumentException("Cache cannot be null");
        }
        Element element = cache.get(key);
        if (element == null) {
            log.error("E36499 : Unable to get request cache element. Cache element: " + key);
            throw new IllegalArgumentException("No such cache element: " + key);
        }

        cachevalue = (T) element.getObjectValue();

        return cachevalue;
    }

}
