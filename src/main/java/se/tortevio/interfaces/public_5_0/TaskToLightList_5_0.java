/*
 * Returned by getTaskToLightList and createTaskToLightList, it holds the list's items, each with
 * its task values, and the tasks themselves, all serialized together. The id is a boxed Long, so
 * it can be null, unlike the int source and status.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task to light list; source and status are enum ordinals.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskToLightList_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private int source;
    private Date created;
    private Date changed;
    private int status;
    private String outputFileName;
    private List<TaskToLightListItem_5_0> items;
    private List<TaskToLightListTask_5_0> tasks;
}
