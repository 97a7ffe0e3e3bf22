/*
 * Builds a Basestation whose state is fixed at APPLICATION and whose engine is a real
 * IRTransmissionEngine with a no-op state listener and null collaborators. It then drives a
 * BSStatusCommandChain by hand.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;
import se.tortevio.jpa.entity.infra.Basestation;

public class BSStatusCommandChainTest {

	/**
	 * The infra monitor marks a basestation APPLICATION right after it queues the chain: the status
	 * command must still go out, and the chain stops after it while the state stays there.
	 */
	@Test
	public void chainQueuedInApplicationStateSendsOnlyItsStatusCommand() {
		// The anonymous subclass overrides both getters, so the chain sees the fixed state and the
		// local engine without any live basestation behind them.
		Basestation bs = new Basestation("BS", new BasestationTypeEnt(-1, 0, BasestationTypes.UNKNOWN, "UNKNOWN", 32, 55000, "IR")) {
			private final IRTransmissionEngine engine = new IRTransmissionEngine(this, null, state -> { }, new ArrayList<>(), null, null, null);

			@Override
			public BasestationState getState() {
				return BasestationState.APPLICATION;
			}

			@Override
			public IRTransmissionEngine getIRTransmissionEngine() {
				return engine;
			}
		};
		BSStatusCommandChain chain = new BSStatusCommandChain(bs, true);

		// The test relies on exactly this pair of values: isComplete is true before buildFrame and
		// false after it. Changing how the chain marks completion in APPLICATION state breaks this
		// check.
		assertTrue(chain.isComplete());
		chain.buildFrame();
		assertFalse(chain.isComplete());
	}
}
