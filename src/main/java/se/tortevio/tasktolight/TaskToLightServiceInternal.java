/*
 * Extends the public task-to-light contract with saving a list, building a new list from
 * descriptions and tasks, and deleting lists older than the configured history period. Each added
 * method is marked @Transactional.
 */
package se.tortevio.tasktolight;

import java.rmi.RemoteException;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;

public interface TaskToLightServiceInternal extends TaskToLightService {

    @Transactional
    TaskToLightList saveTaskToLightList(TaskToLightList list);

    @Transactional
    TaskToLightList createTaskToLightList(String listDescription, String listLongDescription, List<String> items,
                                          List<TaskToLightListTask> tasks) throws RemoteException;

    @Transactional
    void removeExpiredTaskToLightLists();
}
