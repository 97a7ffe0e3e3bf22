/*
 * Represents a property update keyed by a property number, and matches an ItemPropertyId when its
 * number equals this one.
 */
package se.tortevio.jpa.entity.backoffice;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper=true)
public class BackOfficeNumberedPropertyUpdate extends BackOfficePropertyUpdate implements Serializable {

	/**
	 * Defaults to 0 when built with the no-argument constructor, so such an update then matches
	 * ids whose number is 0.
	 */
	private int number;

	public BackOfficeNumberedPropertyUpdate(int number, String value) {
		super(value);
		this.number = number;
	}
	
	@Override
	public boolean isOfType(ItemPropertyId id) {
		return number == id.getNumber();
	}
	
}
