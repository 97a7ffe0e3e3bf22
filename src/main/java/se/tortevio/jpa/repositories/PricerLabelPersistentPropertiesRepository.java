/*
 * Persistent label properties keyed by barcode, fronted by the Spring cache
 * "pricerLabelPersistentProperties". findOneCached fills that cache per barcode, and every write
 * evicts the affected key, or all keys for batch writes, so the next cached read reloads from the
 * database. The inherited read methods are redeclared without cache annotations, so they go
 * straight to the database. Any new write method must evict in the same way, or findOneCached
 * keeps returning stale values.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.jpa.entity.PricerLabelPersistentPropertiesEntity;

@Repository
public interface PricerLabelPersistentPropertiesRepository extends
                        CrudRepository<PricerLabelPersistentPropertiesEntity, String> {

    /**
     * Evicts by the first argument, the barcode, so the cache key must stay the raw barcode
     * string. JPQL bulk updates skip loaded entities and need a transaction. The same pattern
     * holds for the update methods below.
     */
    @CacheEvict(value="pricerLabelPersistentProperties", key="#root.args[0]")
    @Modifying
    @Query("update PricerLabelPersistentPropertiesEntity e set e.firmwareState=:state, e.firmwareVersion=:version where e.barcode=:barcode")
    void updateFirmwareStateAndVersion(@Param("barcode")String barcode, @Param("state") FirmwareState state, @Param("version") Integer version);

    @CacheEvict(value="pricerLabelPersistentProperties", key="#root.args[0]")
    @Modifying
    @Query("update PricerLabelPersistentPropertiesEntity e set e.hardwareRevision=:revision where e.barcode=:barcode")
    void updateHardwareRevision(@Param("barcode")String barcode,  @Param("revision") Byte revision);

    @CacheEvict(value="pricerLabelPersistentProperties", key="#root.args[0]")
    @Modifying
    @Query("update PricerLabelPersistentPropertiesEntity e set e.firmwareState=:state where e.barcode=:barcode")
    void updateFirmWareState(@Param("barcode")String barcode, @Param("state") FirmwareState state);

    @CacheEvict(value="pricerLabelPersistentProperties", key="#root.args[0]")
    @Modifying
    @Query("update PricerLabelPersistentPropertiesEntity e set e.lastDisplayUpdate=:lastDisplayUpdate where e.barcode=:barcode")
    void updateLastDisplayUpdate(@Param("barcode") String barcode, @Param("lastDisplayUpdate") Date lastDisplayUpdate);

    @CacheEvict(value="pricerLabelPersistentProperties", key="#root.args[0]")
    @Modifying
    @Query("update PricerLabelPersistentPropertiesEntity e set e.eslFeatures=:eslFeatures where e.barcode=:barcode")
    void updateEslFeatures(@Param("barcode")String barcode, @Param("eslFeatures") int eslFeatures);

    /**
     * Evicts using the entity's barcode property, the same key that findOneCached stores under.
     */
    @CacheEvict(value="pricerLabelPersistentProperties", key="#root.args[0].barcode")
    <S extends PricerLabelPersistentPropertiesEntity> S save(S entity);

    /**
     * A batch may touch any key, so the whole cache is cleared.
     */
    @CacheEvict(value="pricerLabelPersistentProperties", allEntries=true)
    <S extends PricerLabelPersistentPropertiesEntity> Iterable<S> save(Iterable<S> entities);

    /**
     * Caches the findOne result under the barcode and serves repeat calls for that barcode from
     * the cache until an eviction.
     */
    @Cacheable(value="pricerLabelPersistentProperties", key="#root.args[0]")
    default PricerLabelPersistentPropertiesEntity findOneCached(String s) {
        return findOne(s);
    }

    /**
     * Not cached; always reads through the repository.
     */
    PricerLabelPersistentPropertiesEntity findOne(String id);
    boolean exists(String id);
    Iterable<PricerLabelPersistentPropertiesEntity> findAll();
    Iterable<PricerLabelPersistentPropertiesEntity> findAll(Iterable<String> iterable);
    long count();

    /**
     * Evicts the deleted barcode's cache entry.
     */
    @CacheEvict(value="pricerLabelPersistentProperties", key="#root.args[0]")
    void delete(String id);

    @CacheEvict(value="pricerLabelPersistentProperties", key="#root.args[0].barcode")
    void delete(PricerLabelPersistentPropertiesEntity entity);

    /**
     * Batch deletes and deleteAll clear the whole cache rather than key by key.
     */
    @CacheEvict(value="pricerLabelPersistentProperties", allEntries=true)
    void delete(Iterable<? extends PricerLabelPersistentPropertiesEntity> iterable);

    @CacheEvict(value="pricerLabelPersistentProperties", allEntries=true)
    void deleteAll();

    /**
     * Uncached batch read; barcodes with no entity are simply missing from the list.
     */
    @Query("select e from PricerLabelPersistentPropertiesEntity e where e.barcode in :barcodeBatch")
    List<PricerLabelPersistentPropertiesEntity> findAllInBarcodeBatch(@Param("barcodeBatch") Set<String> barcodeBatch);
}
