/*
 * Maps one task_to_light_list_item row, with its status stored by name and the time that status
 * was last set. Each entry of the task value map becomes one row of task_to_light_list_item_value.
 * The map loads eagerly, with a select for each item. Equality, hash and toString skip the list
 * back-reference, because the list's own equality already covers its items.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

import java.util.Date;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One item of a task-to-light list. The task values map a task id of the list to the value
 * given for this item.
 */
@Data
@EqualsAndHashCode(exclude = "taskToLightList")
@ToString(exclude = "taskToLightList")
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "task_to_light_list_item")
public class TaskToLightListItem {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "ITEM_ID")
    private String itemId;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS")
    private TaskToLightListItemStatus status;

    /**
     * Nothing in this class changes it when status changes, so callers set both together.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "STATUS_UPDATED_TIME")
    private Date statusUpdatedTime;

    /**
     * The Long key is a TaskToLightListTask id and goes to TASK_ID, and the value goes to
     * TASK_VALUE. Example: {5="red"} stores one row with TASK_ID 5 and TASK_VALUE red. Putting the
     * same task id again replaces that item's value.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "task_to_light_list_item_value", joinColumns = @JoinColumn(name = "TASK_TO_LIGHT_LIST_ITEM_ID"))
    @MapKeyColumn(name = "TASK_ID")
    @Column(name = "TASK_VALUE")
    private Map<Long, String> taskValues;

    // The column is written through the list's items; this side only reads it.
    @ManyToOne
    @JoinColumn(name = "TASK_TO_LIGHT_LIST_ID", insertable = false, updatable = false)
    private TaskToLightList taskToLightList;
}
