/*
 * Command entry stored with type ESL_UPDATE that holds a barcode and a list of property updates.
 * Lombok equality also compares the inherited entry fields.
 */
package se.tortevio.jpa.entity.backoffice;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.esl.backoffice.BackOfficeCommandPropertyUpdates;

@Entity
@DiscriminatorValue("ESL_UPDATE")
@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class BackOfficeEslUpdate extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates, BackOfficeEslCommand {

    @Column(name = "BARCODE")
    private String barcode;

    /**
     * Not saved with the entry, so an instance loaded from the database starts with no list.
     */
    @Transient
    private List<BackOfficePropertyUpdate> propertyUpdates;

}
