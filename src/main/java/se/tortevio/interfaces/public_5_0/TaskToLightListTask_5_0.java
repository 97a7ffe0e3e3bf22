/*
 * Names an item property and the values a task uses for it; createTaskToLightList takes a list of
 * these, and TaskToLightList_5_0 holds them.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task: the item property it lights and its values.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskToLightListTask_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private List<String> values;
}
