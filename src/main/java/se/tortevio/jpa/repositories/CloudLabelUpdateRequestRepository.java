/*
 * Spring Data repository giving paging, sorting and CRUD access to cloud label update requests
 * keyed by Long id, with no custom queries.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.CloudLabelUpdateRequest;

@Repository
public interface CloudLabelUpdateRequestRepository extends PagingAndSortingRepository<CloudLabelUpdateRequest, Long> {

}
