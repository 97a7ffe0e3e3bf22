/*
 * Maps one task_to_light_list row together with its items and tasks. Both collections join through
 * TASK_TO_LIGHT_LIST_ID on their own tables, and persisting, merging or removing the list cascades
 * to both. Source and status are stored by constant name, and created and changed as timestamps.
 * @Data includes both collections in equals and hashCode, which is why the item and task classes
 * leave out their back-references.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A list of items to light up, with the tasks to do at each. The list owns the
 * TASK_TO_LIGHT_LIST_ID column of its items and tasks.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "task_to_light_list")
public class TaskToLightList {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "NAME")
    private String name;

    /**
     * Stored by name. The ordinal the API sends has to be turned into a constant before it is
     * saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "SOURCE")
    private TaskToLightSource source;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED")
    private Date created;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CHANGED")
    private Date changed;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS")
    private TaskToLightListStatus status;

    @Column(name = "OUTPUT_FILE_NAME")
    private String outputFileName;

    // Both collections load with the list by separate selects, since lists are read outside
    // transactions too.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "TASK_TO_LIGHT_LIST_ID")
    private List<TaskToLightListItem> items;

    /**
     * SUBSELECT loads the tasks of every list returned by one query in a single extra statement,
     * not one select per list.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "TASK_TO_LIGHT_LIST_ID")
    private List<TaskToLightListTask> tasks;
}
