/*
 * Plain CRUD access to report configuration entities keyed by Long.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.report.ReportConfigurationEntity;

@Repository
public interface ReportConfigurationRepository extends CrudRepository<ReportConfigurationEntity, Long> {
}
