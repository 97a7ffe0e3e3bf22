/*
 * Maps one pick_list row, and through the PICK_LIST_ID column of pick_list_item it also maps all
 * the items of that list. Persisting, merging or removing a list cascades to its items. Lombok's
 * @Data puts items into equals, hashCode and toString. This is why PickListItem leaves out its
 * back-reference: otherwise the two would recurse into each other. The status is stored by
 * constant name, so renaming a PickListStatus constant makes rows that are already stored
 * unreadable.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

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
 * A pick list of one order. The list owns the PICK_LIST_ID column of its items, so items saved
 * with the list are linked to it whether or not their back-reference is set.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pick_list")
public class PickList {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "ORDER_NUMBER")
    private String orderNumber;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED")
    private Date created;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CHANGED")
    private Date changed;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "PICK_UP_TIME")
    private Date pickUpTime;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS")
    private PickListStatus status;

    @Column(name = "OUTPUT_FILE_NAME")
    private String outputFileName;

    // Loaded with the list by a separate select, since lists are read outside transactions too.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "PICK_LIST_ID")
    private List<PickListItem> items;
}
