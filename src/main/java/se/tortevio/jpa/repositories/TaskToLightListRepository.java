/*
 * Pages and sorts task-to-light lists, finds lists by status and finds those created before a
 * cut-off.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;

@Repository
public interface TaskToLightListRepository extends PagingAndSortingRepository<TaskToLightList, Long> {
	/**
	 * Matches only lists whose created time is strictly earlier than the date.
	 */
	Iterable<TaskToLightList> findByCreatedBefore(Date date);

	/**
	 * Spring Data finds the Pageable by its type, so its position as first parameter is allowed.
	 */
	Page<TaskToLightList> findByStatus(Pageable pageable, TaskToLightListStatus status);
}
