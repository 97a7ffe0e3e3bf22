/*
 * Base request data whose process step does nothing; subclasses that don't override it inherit
 * that.
 */
package se.tortevio.pricerlabel.request;

import lombok.Data;
import se.tortevio.pricerlabel.PLRequest;

@Data
public abstract class PLRequestTypeDataNoOp implements PLRequestTypeData {
	@Override
	public void process(PLRequest request){
	}
}
