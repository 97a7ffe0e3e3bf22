package se.tortevio.jpa.entity.item;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Entity class ItemSic
 * represents one (1) row in the database table item_sic
 * One object can be seen representing the result from a join between item and sic,
 * via the item_sic table
 * 1 item = N sics
 * 1 sic = 1 item (subset of N sics)
 */
@Entity
@Table(name = "item_sic")

@NamedQueries({
        // The delete is a JPQL bulk delete, so ItemSic objects already loaded in the persistence
        // context are not removed or updated by it.
        @NamedQuery(name = "ItemManagementQueries.FindItemSicFromSIC", query = "SELECT i FROM ItemSic i WHERE i.sic = :sic"),
        @NamedQuery(name = "ItemManagementQueries.DeleteSicsByItemId", query = "DELETE FROM ItemSic i WHERE i.itemid = :itemid"),
        @NamedQuery(name = "ItemManagementQueries.FindAllItemSICsFromItemId", query = "SELECT i FROM ItemSic i WHERE i.itemid = :itemid")
})

@Data
@RequiredArgsConstructor
@AllArgsConstructor
@NoArgsConstructor
public class ItemSic implements Serializable {
    private static final long serialVersionUID = 1L;

    // SIC is the primary key, so each sic maps to at most one item, and FindItemSicFromSIC returns
    // at most one row.
    @Id
    @Column(name = "SIC")
    private String sic;

    // Lombok null-checks this in the setter and generated constructors. The required-args
    // constructor takes only itemid and leaves sic null.
    @Column(name = "ITEMID")
    @NonNull
    private String itemid;

}
