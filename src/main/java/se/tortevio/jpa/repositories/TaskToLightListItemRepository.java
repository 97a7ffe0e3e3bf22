/*
 * Plain CRUD access to task-to-light list items keyed by Long.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;

@Repository
public interface TaskToLightListItemRepository extends CrudRepository<TaskToLightListItem, Long> {
}
