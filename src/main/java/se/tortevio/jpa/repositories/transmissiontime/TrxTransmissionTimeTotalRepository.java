/*
 * Spring Data CRUD repository for total transmission-time entities with a composite key; it
 * declares no queries, so all access goes through inherited CrudRepository methods.
 */
package se.tortevio.jpa.repositories.transmissiontime;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.transmissiontime.TrxTransmissionTimeTotalEntity;
import se.tortevio.jpa.entity.transmissiontime.TrxTransmissionTimeTotalEntityPK;

@Repository
public interface TrxTransmissionTimeTotalRepository
        extends CrudRepository<TrxTransmissionTimeTotalEntity, TrxTransmissionTimeTotalEntityPK> {
}
