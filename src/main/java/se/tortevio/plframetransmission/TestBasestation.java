/*
 * A Basestation with a default type whose state always reads as IRREADY, whatever else is set on
 * it.
 */
package se.tortevio.plframetransmission;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.jpa.entity.infra.Basestation;

public class TestBasestation extends Basestation
{

	public TestBasestation(String name)
	{
		super(name, new BasestationTypeEnt());
	}


	@Override
	public BasestationState getState()
	{
		return BasestationState.IRREADY;
	}
}
