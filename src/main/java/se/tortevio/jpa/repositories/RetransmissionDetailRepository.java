/*
 * Plain CRUD access to retransmission detail entities keyed by Long.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.RetransmissionDetailEntity;

@Repository
public interface RetransmissionDetailRepository extends CrudRepository<RetransmissionDetailEntity, Long> {
}
