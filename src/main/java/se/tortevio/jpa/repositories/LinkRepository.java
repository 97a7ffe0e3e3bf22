/*
 * Reads link entities per price label id, and reports the set of model ids used in the Eclink
 * table.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.LinkEntity;

@Repository
public interface LinkRepository extends CrudRepository<LinkEntity, Long> {

    List<LinkEntity> findByPlId(long plId);

    /**
     * Native DISTINCT, so each ECMODEL_ID appears once however many links use it.
     */
    @Query(value = "select distinct(e.ECMODEL_ID) from Eclink e", nativeQuery = true)
    List<Integer> findUniqueEslModels();
}
