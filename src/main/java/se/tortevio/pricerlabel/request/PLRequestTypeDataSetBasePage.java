/*
 * Immutable payload holding one flag that callers read through getValue; equality compares only
 * this flag.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PLRequestTypeDataSetBasePage extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<Boolean>{

	private final boolean doUpdateAfterSetBasePage;

	@Override
	public Boolean getValue(){
		// Autoboxes the primitive field, so the result is never null, unlike the Byte or Long
		// variants.
		return doUpdateAfterSetBasePage;
	}

	@ConstructorProperties({"doUpdateAfterSetBasePage"})
	public PLRequestTypeDataSetBasePage(boolean doUpdateAfterSetBasePage) {
		this.doUpdateAfterSetBasePage = doUpdateAfterSetBasePage;
	}
}
