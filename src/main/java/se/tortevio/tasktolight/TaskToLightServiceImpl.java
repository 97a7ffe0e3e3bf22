/*
 * Spring service that keeps task-to-light lists and their items in two JPA repositories. It builds
 * new lists with source API, list status NEW and items in UNKNOWN, and resets lists back to that
 * state. Status changes are timestamped through DateTimeService, and completing a list also writes
 * an output file. Expired lists are purged by creation date using a day count from the system
 * parameters. Saving, creating and resetting lists are annotated as requiring the task-management
 * license feature.
 */
package se.tortevio.tasktolight;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.tasktolight.TaskToLightListOutputFileWriter;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItemStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightSource;
import se.tortevio.jpa.repositories.TaskToLightListItemRepository;
import se.tortevio.jpa.repositories.TaskToLightListRepository;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseRequired;

@Service("TaskToLightService")
public class TaskToLightServiceImpl implements TaskToLightServiceInternal {

    private static final Logger log = LogManager.getLogger(TaskToLightServiceImpl.class);

    private final TaskToLightListRepository taskToLightListRepository;
    private final TaskToLightListItemRepository taskToLightListItemRepository;
    /**
     * Supplies the BACK_OFFICE_HISTORY day count used as the retention period in
     * removeExpiredTaskToLightLists.
     */
    private final SystemParameterInternal systemParameter;
    /**
     * Clock used for status-change times and for the expiry cutoff; creation and reset use new
     * Date() directly.
     */
    private final DateTimeService dateTimeService;
    private final TaskToLightListOutputFileWriter taskToLightListOutputFileWriter;

    @Autowired
    public TaskToLightServiceImpl(
            TaskToLightListRepository taskToLightListRepository,
            TaskToLightListItemRepository taskToLightListItemRepository,
            SystemParameterInternal systemParameter,
            DateTimeService dateTimeService,
            TaskToLightListOutputFileWriter taskToLightListOutputFileWriter
    ) {
        this.taskToLightListRepository = taskToLightListRepository;
        this.taskToLightListItemRepository = taskToLightListItemRepository;
        this.systemParameter = systemParameter;
        this.dateTimeService = dateTimeService;
        this.taskToLightListOutputFileWriter = taskToLightListOutputFileWriter;
    }

    @Override
    public Page<TaskToLightList> getTaskToLightLists(Pageable pageable, TaskToLightListStatus status) {

        final Page<TaskToLightList> taskToLightListPage;
        // A null status means no filter, so every list is paged.
        if (status == null) {
            taskToLightListPage = this.taskToLightListRepository.findAll(pageable);
        } else {
            taskToLightListPage = this.taskToLightListRepository.findByStatus(pageable, status);
        }
        taskToLightListPage.forEach(taskToLightList -> {
            // Copying each items collection into a new ArrayList iterates it, so the items are
            // loaded here and callers get a plain list instead of the collection the entity came
            // with.
            taskToLightList.setItems(new ArrayList<>(taskToLightList.getItems()));
        });
        return taskToLightListPage;
    }

    @Override
    public TaskToLightList getTaskToLightList(Long id) {
        final TaskToLightList taskToLightList = this.taskToLightListRepository.findOne(id);
        // An unknown id yields null instead of an exception.
        if (taskToLightList == null) {
            return null;
        }
        taskToLightList.setItems(new ArrayList<>(taskToLightList.getItems()));
        return taskToLightList;
    }

    @Override
    @Transactional
    @LicenseRequired(value = LicenseFeature.FEATURE_TASK_MANAGEMENT)
    public TaskToLightList saveTaskToLightList(TaskToLightList list) {
        return this.taskToLightListRepository.save(list);
    }

    @Override
    @Transactional
    @LicenseRequired(value = LicenseFeature.FEATURE_TASK_MANAGEMENT)
    public TaskToLightList createTaskToLightList(String listDescription, String listLongDescription,
                                                 List<String> itemDescriptions, List<TaskToLightListTask> tasks) {
        // The list is created with a null id, created and changed both set to now, source API and
        // status NEW.
        final TaskToLightList taskToLightList = new TaskToLightList(null, listDescription,
                TaskToLightSource.API, new Date(), new Date(), TaskToLightListStatus.NEW,
                listLongDescription,
                null, null);

        for (TaskToLightListTask task : tasks) {
            // Each task's id is cleared and the task is linked to the new list, so the caller's
            // task objects are saved as tasks of this list.
            task.setId(null);
            task.setTaskToLightList(taskToLightList);
        }
        final List<TaskToLightListItem> items = new ArrayList<>();
        for (String item : itemDescriptions) {
            // Each description becomes one item with status UNKNOWN and no task values or status
            // time; an empty description list gives a list with no items.
            items.add(new TaskToLightListItem(null, item, TaskToLightListItemStatus.UNKNOWN, null, null, taskToLightList));
        }
        taskToLightList.setTasks(tasks);
        taskToLightList.setItems(items);

        return this.saveTaskToLightList(taskToLightList);
    }

    @Override
    @Transactional
    @LicenseRequired(value = LicenseFeature.FEATURE_TASK_MANAGEMENT)
    public void resetTaskToLightList(Long listId) {
        // The list must exist; the code dereferences the result of findOne without a null check.
        final TaskToLightList taskToLightList = this.taskToLightListRepository.findOne(listId);
        taskToLightList.setStatus(TaskToLightListStatus.NEW);
        taskToLightList.setChanged(new Date());
        // Each item goes back to its initial state: task values and status time cleared and status
        // UNKNOWN, matching how createTaskToLightList builds items.
        for (TaskToLightListItem item : taskToLightList.getItems()) {
            item.setTaskValues(null);
            item.setStatusUpdatedTime(null);
            item.setStatus(TaskToLightListItemStatus.UNKNOWN);
        }
        this.saveTaskToLightList(taskToLightList);
    }

    @Override
    @Transactional
    public void removeTaskToLightList(Long listId) {
        this.taskToLightListRepository.delete(listId);
    }

    @Override
    @Transactional
    public void removeExpiredTaskToLightLists() {
        // BACK_OFFICE_HISTORY is read as days and turned into milliseconds using long arithmetic:
        // 30 days gives 30 * 24 * 60 * 60 * 1000 = 2,592,000,000, which would not fit in an int.
        final long millisToDelay = this.systemParameter.getInt(SystemParameters.BACK_OFFICE_HISTORY) * 24L * 60L * 60L * 1000L;
        Date stopDate = new Date(dateTimeService.getCurrentTimeMillis() - millisToDelay);
        // Every list created before the cutoff is deleted in one call, whatever its status.
        final Iterable<TaskToLightList> lists = this.taskToLightListRepository.findByCreatedBefore(stopDate);
        this.taskToLightListRepository.delete(lists);
    }

    @Transactional
    @Override
    public void changeListStatus(Long listId, TaskToLightListStatus status) {
        // The list must exist. Nothing calls save here; the status change is left to the
        // transaction to persist on the entity loaded by findOne.
        final TaskToLightList taskToLightList = this.taskToLightListRepository.findOne(listId);
        taskToLightList.setStatus(status);
        taskToLightList.setChanged(dateTimeService.getCurrentDate());

        // Only a change to COMPLETED triggers the output file, and it is written after the new
        // status and change time are set on the entity.
        if (status == TaskToLightListStatus.COMPLETED) {
            this.taskToLightListOutputFileWriter.writeFile(taskToLightList);
        }
    }

    @Transactional
    @Override
    public void changeItemStatus(Long itemId, TaskToLightListItemStatus status, Map<Long, String> taskValues) {
        final TaskToLightListItem taskToLightListItem = this.taskToLightListItemRepository.findOne(itemId);

        // The task values are replaced as a whole by the given map instead of being merged, and
        // the item must exist.
        taskToLightListItem.setTaskValues(taskValues);
        taskToLightListItem.setStatus(status);
        taskToLightListItem.setStatusUpdatedTime(dateTimeService.getCurrentDate());
    }
}
