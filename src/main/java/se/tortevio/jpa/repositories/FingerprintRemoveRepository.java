/*
 * Plain CRUD repository for fingerprint removal entities keyed by a string; nothing custom.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.FingerprintRemove;

@Repository
public interface FingerprintRemoveRepository extends CrudRepository<FingerprintRemove, String> {
}
