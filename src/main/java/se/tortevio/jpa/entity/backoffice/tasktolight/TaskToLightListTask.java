/*
 * Maps one task_to_light_list_task row: the property to set, the type of its source and the values
 * offered. The values are kept in task_to_light_list_task_value, and POSITION keeps them in list
 * order, so index 0 is always the first offered value. The property passes through
 * ItemPropertyNameConverter on every read and write, while the source type is stored by constant
 * name. Equality, hash and toString leave out the list back-reference, because the list's own
 * equality covers its tasks.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.jpa.converter.ItemPropertyNameConverter;

/**
 * A task of a task-to-light list: the property to set at each item and the values offered for it,
 * in order.
 */
@Data
@EqualsAndHashCode(exclude = "taskToLightList")
@ToString(exclude = "taskToLightList")
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "task_to_light_list_task")
public class TaskToLightListTask {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * The converter decides the column form of ItemPropertyName. Changing it changes how rows
     * already stored are read back.
     */
    @Convert(converter = ItemPropertyNameConverter.class)
    @Column(name = "PROPERTY")
    private ItemPropertyName property;

    /**
     * Stored by name, so renaming an ItemPropertySourceType constant makes existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "SOURCE_TYPE")
    private ItemPropertyId.ItemPropertySourceType sourceType;

    /**
     * Loaded eagerly, with a separate select for each task. The order here is the order in which
     * the values are offered.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "task_to_light_list_task_value", joinColumns = @JoinColumn(name = "TASK_TO_LIGHT_LIST_TASK_ID"))
    @OrderColumn(name = "POSITION")
    @Column(name = "TASK_VALUE")
    private List<String> values;

    // The column is written through the list's tasks; this side only reads it.
    @ManyToOne
    @JoinColumn(name = "TASK_TO_LIGHT_LIST_ID", insertable = false, updatable = false)
    private TaskToLightList taskToLightList;
}
