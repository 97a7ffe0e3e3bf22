/*
 * Plain CRUD access to store information entities keyed by Integer.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.storeinformation.StoreInformation;

@Repository
public interface StoreInformationRepository extends CrudRepository<StoreInformation, Integer> {
}
