/*
 * Ties an item id to its task values within a task to light list, along with the time its status
 * last changed. Every field serializes, so the whole item crosses RMI as one value.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item of a task to light list; the status is an enum ordinal.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskToLightListItem_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    /**
     * An ordinal, so reordering the enum constants on the server changes what a stored or sent
     * number means.
     */
    private int status;
    private Date statusUpdatedTime;
    private List<TaskToLightListTaskValue_5_0> taskValues;
}
