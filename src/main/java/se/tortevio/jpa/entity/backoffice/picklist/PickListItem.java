/*
 * Maps one pick_list_item row. The ids actually picked are kept in pick_list_item_actual_item,
 * keyed by PICK_LIST_ITEM_ID, and POSITION keeps them in list order. That collection loads
 * eagerly, with its own select for each item. Equality, hash and toString leave out the pickList
 * back-reference, because the list's own generated equality and toString already walk its items
 * and would otherwise loop.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

import java.util.Date;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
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
 * One requested item of a pick list. A null pick time means the item is not handled yet.
 */
@Data
@EqualsAndHashCode(exclude = "pickList")
@ToString(exclude = "pickList")
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pick_list_item")
public class PickListItem {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "ITEM_ID")
    private String itemId;

    /**
     * A primitive int, so an item built with the no-args constructor asks for 0 items until it is
     * set.
     */
    @Column(name = "NUMBER_OF_ITEMS")
    private int numberOfItems;

    @Column(name = "ALLOW_REPLACEMENT")
    private boolean allowReplacement;

    @Column(name = "COMMENT")
    private String comment;

    // The ids actually picked, in picking order.
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "pick_list_item_actual_item", joinColumns = @JoinColumn(name = "PICK_LIST_ITEM_ID"))
    @OrderColumn(name = "POSITION")
    @Column(name = "ACTUAL_ITEM_ID")
    private List<String> actualItemIds;

    /**
     * Stored as a full timestamp, date and time together. Nothing in this class sets it, so
     * callers fill it in when the item is picked.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "PICK_TIME")
    private Date pickTime;

    // The column is written through the list's items; this side only reads it.
    @ManyToOne
    @JoinColumn(name = "PICK_LIST_ID", insertable = false, updatable = false)
    private PickList pickList;
}
