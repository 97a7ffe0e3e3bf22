/*
 * Immutable payload holding the ESL state a poster should move to. Equals and hashCode compare
 * only that state, not superclass fields.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.basesupport.pojo.globalenum.ESLState;

@Data
@EqualsAndHashCode(callSuper = false)
public class PLRequestTypeDataPosterStateUpdate extends PLRequestTypeDataNoOp{

	private final ESLState newState;

	@ConstructorProperties({"newState"})
	public PLRequestTypeDataPosterStateUpdate(ESLState newState) {
		this.newState = newState;
	}
}
