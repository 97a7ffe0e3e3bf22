/*
 * Command entry stored with type ITEM_DELETE that holds one item id in the ITEM_ID column. Lombok
 * equality also compares the inherited entry fields.
 */
package se.tortevio.jpa.entity.backoffice;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Entity
@DiscriminatorValue("ITEM_DELETE")
@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class BackOfficeItemDelete extends BackOfficeCommandEntry implements BackOfficeItemCommand {

    @Column(name = "ITEM_ID")
    private String itemId;
}
