/*
 * Immutable payload exposing one Byte register value through the generic getValue accessor;
 * nothing checks the value, so it can be null.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PLRequestTypeDataRegister extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<Byte>{

	private final Byte register;

	@Override
	public Byte getValue(){
		return register;
	}

	@ConstructorProperties({"register"})
	public PLRequestTypeDataRegister(Byte register) {
		this.register = register;
	}
}
