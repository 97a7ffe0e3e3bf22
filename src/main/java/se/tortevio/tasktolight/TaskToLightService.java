/*
 * Declares the operations on task-to-light lists: paging and fetching lists, changing list and
 * item statuses, and resetting or removing lists. The four mutating methods are marked
 * @Transactional and the two readers are not.
 */
package se.tortevio.tasktolight;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItemStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;

public interface TaskToLightService {

    @Transactional
    void changeListStatus(Long listId, TaskToLightListStatus status);

    @Transactional
    void changeItemStatus(Long itemId, TaskToLightListItemStatus status, Map<Long, String> taskValues);

    @Transactional
    void removeTaskToLightList(Long listId);

    @Transactional
    void resetTaskToLightList(Long listId);

    TaskToLightList getTaskToLightList(Long listId);

    Page<TaskToLightList> getTaskToLightLists(Pageable pageable, TaskToLightListStatus status);
}
