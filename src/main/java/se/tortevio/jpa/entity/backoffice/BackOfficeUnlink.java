/*
 * Unlink command stored under discriminator UNLINK, holding an item id and a barcode as columns
 * plus a property update list that the parent serializes to JSON.
 */
package se.tortevio.jpa.entity.backoffice;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import se.tortevio.esl.backoffice.BackOfficeCommandPropertyUpdates;

/**
 * Lombok getters for itemId and barcode are what BackOfficeCommandEntryHistory reads through the
 * BackOfficeItemCommand and BackOfficeEslCommand interfaces, so an unlink entry fills both fields
 * of its history row.
 */
@Entity
@DiscriminatorValue("UNLINK")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
public class BackOfficeUnlink extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates, BackOfficeItemCommand, BackOfficeEslCommand{

  // Column mapping
  @Column(name = "ITEM_ID")
  private String itemId;
  @Column(name = "BARCODE")
  private String barcode;

  // Property mapping
  @Transient
  private List<BackOfficePropertyUpdate> propertyUpdates;


}
