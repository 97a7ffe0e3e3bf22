/*
 * PRC execution history: the full list, newest first, and the upgrade entry for a build.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.PrcHistoryEntity;

@Repository
public interface PrcHistoryRepository extends CrudRepository<PrcHistoryEntity, String> {
    @Query("select p from PrcHistoryEntity p order by p.executionDate desc")
    List<PrcHistoryEntity> getAllHistory();

    /**
     * Only entries with a non-null, non-empty revision qualify. No match gives null, and several
     * matches make the query throw.
     */
    @Query("select p from PrcHistoryEntity p where p.buildNumber=:buildNumber " +
            "and p.revision IS NOT NULL and p.revision <> ''")
    PrcHistoryEntity findUpgradeByBuildNumber(@Param("buildNumber") String buildNumber);
}
