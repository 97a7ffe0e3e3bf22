/*
 * Keeps a record of scheduled job names marked deleted. The default methods add a name only if
 * absent, or remove its record, each in its own transaction.
 */
package se.tortevio.jpa.repositories;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.job.scheduler.jpa.DeletedScheduledJob;

@Repository
public interface DeletedScheduledJobRepository extends CrudRepository<DeletedScheduledJob, Long> {
    
    void deleteByJobName(String jobName);
    
    Optional<DeletedScheduledJob> findByJobName(String jobName);
    
    /**
     * Check then insert, so a name already marked is not saved twice.
     */
    @Transactional
    default void markJobNameAsDeleted(String jobName) {
        Optional<DeletedScheduledJob> existing = findByJobName(jobName);
        if (!existing.isPresent())
            save(new DeletedScheduledJob(jobName));
    }

    /**
     * Deleting a name that has no record does nothing and does not fail.
     */
    @Transactional
    default void markJobNameAsNotDeleted(String jobName) {
        deleteByJobName(jobName);
    }
}
