/*
 * Maps LED entries of a back-office command, stored under the LED discriminator, which identify an
 * item and a barcode. Lombok generates the accessors and both constructors, and its equality also
 * compares the inherited fields.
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
@DiscriminatorValue("LED")
public class BackOfficeLed extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates, BackOfficeEslCommand, BackOfficeItemCommand {
		
	@Column(name="ITEM_ID")
	private String itemId;
	@Column(name="BARCODE")
	private String barcode;
	/**
	 * Transient, so property updates are carried in memory only and never written to the table.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;

}
