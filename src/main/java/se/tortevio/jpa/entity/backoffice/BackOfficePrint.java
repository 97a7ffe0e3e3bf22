/*
 * Maps PRINT entries of a back-office command, which name one item by id and carry property
 * updates. Unlike the LED and link entries, it has no barcode and does not implement
 * BackOfficeEslCommand.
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
@DiscriminatorValue("PRINT")
public class BackOfficePrint extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates, BackOfficeItemCommand {
	
	@Column(name="ITEM_ID")
	private String itemId;
	/**
	 * Transient, so the updates are not persisted and live only on the in-memory object.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;
	
}
