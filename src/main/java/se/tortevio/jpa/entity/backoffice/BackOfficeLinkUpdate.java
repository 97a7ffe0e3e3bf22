/*
 * Maps LINK_UPDATE entries of a back-office command, storing an item id and a barcode in their own
 * columns alongside the inherited entry state.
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
@DiscriminatorValue("LINK_UPDATE")
public class BackOfficeLinkUpdate extends BackOfficePropertyCommandEntry implements BackOfficeItemCommand, BackOfficeEslCommand, BackOfficeCommandPropertyUpdates {

	@Column(name="ITEM_ID")
	private String itemId;
	@Column(name="BARCODE")
	private String barcode;
	/**
	 * Held only in memory; the persistence provider ignores this field when reading or writing
	 * rows.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;
	
}
