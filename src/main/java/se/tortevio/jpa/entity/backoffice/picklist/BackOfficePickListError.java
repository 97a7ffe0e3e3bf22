/*
 * Records a failed pick-list command as a row with discriminator PICK_LIST_ERROR. It keeps the
 * order number, an optional item id and a result code, which is passed to BackOfficeCommandEntry.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemCommand;

@Entity
@DiscriminatorValue("PICK_LIST_ERROR")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BackOfficePickListError extends BackOfficeCommandEntry implements BackOfficeItemCommand {
    
    /**
     * Stays null when the two-argument constructor is used, that is, when the error concerns the
     * whole order.
     */
    @Column(name = "ITEM_ID")
    private String itemId;
    
    @Column(name = "COMMAND_DATA1")
    private String orderNumber;
    
    /**
     * Covers an error for the whole order: only the order number and code are set.
     */
    public BackOfficePickListError(String orderNumber, ResultCode code) {
        super(code);
        this.orderNumber = orderNumber;
    }

    public BackOfficePickListError(String orderNumber, String itemId, ResultCode code) {
        super(code);
        this.orderNumber = orderNumber;
        this.itemId = itemId;
    }

}
