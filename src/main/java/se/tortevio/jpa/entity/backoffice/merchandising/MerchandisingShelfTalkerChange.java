/*
 * Maps merchandising_shelf_talker_change, recording each item id with the time its shelf talker
 * changed.
 */
package se.tortevio.jpa.entity.backoffice.merchandising;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item whose shelf talker changed and that no merchandising list has taken yet; one row per
 * item.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "merchandising_shelf_talker_change")
public class MerchandisingShelfTalkerChange {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * unique only shapes generated DDL, and schema generation is off, so a second row for the same
     * item fails only if the table itself has the constraint.
     */
    @Column(name = "ITEM_ID", unique = true)
    private String itemId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CHANGED")
    private Date changed;
}
