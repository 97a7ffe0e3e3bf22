/*
 * Maps LINK entries of a back-office command, stored under the LINK discriminator, pairing an item
 * id with a barcode and a model. Lombok equality also compares the inherited fields.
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

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper=true)
@DiscriminatorValue("LINK")
public class BackOfficeLink extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates, BackOfficeItemCommand, BackOfficeEslCommand {

	@Column(name="ITEM_ID")
	private String itemId;
	@Column(name="BARCODE")
	private String barcode;
	@Column(name="MODEL")
	private String model;
	/**
	 * Marked transient, so these updates are not stored and stay null on entities loaded from the
	 * database.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;
	
}
