/*
 * Represents a property update keyed by a property name rather than a number, and matches an
 * ItemPropertyId by comparing names.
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
public class BackOfficeNamedPropertyUpdate extends BackOfficePropertyUpdate implements Serializable {

	private String name;

	public BackOfficeNamedPropertyUpdate(String name, String value) {
		super(value);
		this.name = name;
	}
	
	@Override
	public boolean isOfType(ItemPropertyId id) {
		// Requires name to be set, since a null name throws NullPointerException here. The
		// comparison is exact and case-sensitive.
		return name.equals(id.getName());
	}
	
}
