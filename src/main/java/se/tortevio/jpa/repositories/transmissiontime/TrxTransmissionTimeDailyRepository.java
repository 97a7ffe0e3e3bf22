/*
 * Spring Data CRUD repository for daily transmission-time rows keyed by a composite id. It adds
 * one bulk JPQL delete that removes every row whose id date is strictly before the given cutoff.
 */
package se.tortevio.jpa.repositories.transmissiontime;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.transmissiontime.TrxTransmissionTimeDailyEntity;
import se.tortevio.jpa.entity.transmissiontime.TrxTransmissionTimeDailyEntityPK;

@Repository
public interface TrxTransmissionTimeDailyRepository
        extends CrudRepository<TrxTransmissionTimeDailyEntity, TrxTransmissionTimeDailyEntityPK> {

    // Purge old trx transmission time data
    @Modifying
    @Query("DELETE FROM TrxTransmissionTimeDailyEntity t WHERE t.id.date < :date")
    void purgeOldData(@Param("date") String date);
}
