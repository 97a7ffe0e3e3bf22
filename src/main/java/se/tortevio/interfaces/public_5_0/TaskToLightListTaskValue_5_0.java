/*
 * Joins a TaskToLightListTask_5_0 with the text value one item has for it; the task object travels
 * whole, not as a reference id.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The value an item has for a task.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskToLightListTaskValue_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private TaskToLightListTask_5_0 task;
    private String value;
}
