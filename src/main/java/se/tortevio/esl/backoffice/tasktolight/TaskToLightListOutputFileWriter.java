/*
 * Contract for writing a task-to-light list out to its output file.
 */
package se.tortevio.esl.backoffice.tasktolight;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;

public interface TaskToLightListOutputFileWriter {

    void writeFile(TaskToLightList taskToLightList);
}
