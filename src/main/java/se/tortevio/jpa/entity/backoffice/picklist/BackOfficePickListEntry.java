/*
 * Models one pick-list line as a back-office command row, stored under discriminator PICK_LIST. It
 * persists the item id and order number in their own columns. The pick details are carried as
 * named property updates that are not stored in this entity's columns. The convenience constructor
 * turns the four pick details into those named updates, keyed by the constants declared here.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import se.tortevio.jpa.entity.backoffice.BackOfficeItemCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

@Entity
@DiscriminatorValue("PICK_LIST")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"itemId", "orderNumber", "propertyUpdates"})))
public class BackOfficePickListEntry extends BackOfficePropertyCommandEntry implements BackOfficeItemCommand {
    // These constants are the property names used as keys for the named updates built in the
    // constructor.
    public static final String NUMBER_OF_ITEMS            = "NUMBER_OF_ITEMS";
    public static final String PICK_UP_TIME               = "PICK_UP_TIME";
    public static final String REPLACEMENT_ALLOWED        = "REPLACEMENT_ALLOWED";
    public static final String COMMENT                    = "COMMENT";
    
    @Column(name = "ITEM_ID")
    private String itemId;
    
    // The order number shares the generic COMMAND_DATA1 column with the other command types.
    @Column(name = "COMMAND_DATA1")
    private String orderNumber;
    
    // This list is marked transient, so JPA does not map it to a column of this entity.
    @Transient
    private List<BackOfficePropertyUpdate> propertyUpdates;

    // The parameters come in a different order from the list built below, so callers must pass the
    // values by name position, not by list position.
    public BackOfficePickListEntry(String itemId, String numberOfItems, String replacementAllowed, String comment, String orderNumber,
            String pickUpTime) {

        this.itemId = itemId;
        this.orderNumber = orderNumber;
        // The list always holds exactly four updates, in this order: count, pick-up time,
        // replacement flag, comment.
        propertyUpdates = new ArrayList<>();
        propertyUpdates.add(new BackOfficeNamedPropertyUpdate(NUMBER_OF_ITEMS, numberOfItems));
        propertyUpdates.add(new BackOfficeNamedPropertyUpdate(PICK_UP_TIME, pickUpTime));
        propertyUpdates.add(new BackOfficeNamedPropertyUpdate(REPLACEMENT_ALLOWED, replacementAllowed));
        propertyUpdates.add(new BackOfficeNamedPropertyUpdate(COMMENT, comment));
    }
    
}
