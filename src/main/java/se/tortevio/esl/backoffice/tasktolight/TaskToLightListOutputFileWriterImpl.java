/*
 * Writes a task-to-light list as CSV to the file named by the list, with one row for each pairing
 * of an item and a task. Each row holds the list id, the item id, the task's property name and the
 * item's value for that task, each field escaped for CSV. Any failure is logged and rethrown as an
 * unchecked exception.
 */
package se.tortevio.esl.backoffice.tasktolight;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;

@Service("TaskToLightListOutputFileWriter")
public class TaskToLightListOutputFileWriterImpl implements TaskToLightListOutputFileWriter {

    private static final Logger log = LogManager.getLogger(TaskToLightListOutputFileWriterImpl.class);

    @Override
    public void writeFile(TaskToLightList taskToLightList) {
        Map<Long, TaskToLightListTask> tasksById = new HashMap<>();
        taskToLightList.getTasks().forEach(task -> tasksById.put(task.getId(), task));

        // Opening the stream creates or truncates the output file, and both resources close in
        // reverse order even when a write fails. The writer encodes with the platform default
        // charset.
        try (FileOutputStream outputStream = new FileOutputStream(taskToLightList.getOutputFileName());
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {

            // Rows are the cross product of items and tasks, with items in the outer loop, so 3
            // items and 2 tasks give 6 rows.
            for (TaskToLightListItem taskToLightListItem : taskToLightList.getItems()) {
                for (TaskToLightListTask task : taskToLightList.getTasks()) {
                    StringEscapeUtils.escapeCsv(outputStreamWriter, Long.toString(taskToLightList.getId()));
                    outputStreamWriter.write(",");

                    StringEscapeUtils.escapeCsv(outputStreamWriter, taskToLightListItem.getItemId());
                    outputStreamWriter.write(",");

                    StringEscapeUtils.escapeCsv(outputStreamWriter, task.getProperty().getName());
                    outputStreamWriter.write(",");

                    // The item's value is looked up by task id, and escapeCsv writes nothing for a
                    // null value, which leaves the last field empty.
                    StringEscapeUtils.escapeCsv(outputStreamWriter, taskToLightListItem.getTaskValues().get(task.getId()));
                    outputStreamWriter.write(System.lineSeparator());
                }
            }
            log.debug("L44484 : Task to light list output file {} written.", taskToLightList.getOutputFileName());

        } catch (Exception e) {
            log.error("L44485 : Failed to write Task to light list output file: " + taskToLightList.getOutputFileName(), e);
            throw new RuntimeException("Failed to write Task to light list output file: " + taskToLightList.getOutputFileName(), e);
        }
    }
}
