/*
 * Base type for commands sent through the IR transmission engine. Subclasses build and generate
 * their frames, take the raw reply in handleResponse and report whether they are complete or may
 * be retried. A Frame may be attached at construction, and hasFrame tells whether one was. close
 * does nothing by default, so commands can be used in try-with-resources.
 */
package se.tortevio.infrastructure.basestation.ir;

import se.tortevio.infrastructure.basestation.ir.commands.BSCommandChain;
import se.tortevio.infrastructure.basestation.ir.commands.FrameGenerationFailure;
import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;

public abstract class IRCommand implements AutoCloseable {
	protected Frame frame;
	/**
	 * Starts true; subclasses can change it because the field is protected.
	 */
	protected boolean enabled=true;

	public IRCommand(Frame f) {
		frame=f;
	}

	public abstract IRFrame buildFrame();

	public abstract boolean isComplete();

	public abstract boolean isRetryable();

	public abstract void generateFrame() throws FrameGenerationFailure, InfrastructureFailure;

	public abstract void handleResponse(byte[] response) throws BadResponseException;

	public abstract String describe();

	public boolean hasFrame() {
		return frame!=null;
	}

	public Frame getFrame() {
		return frame;
	}
	
	public boolean isChain() {
		// Chains are recognised by type; asChain is a plain cast that throws ClassCastException
		// unless isChain returns true.
		return this instanceof BSCommandChain;
	}
	
	public  BSCommandChain asChain() {
		return (BSCommandChain) this;
	}

	@Override
	public void close() throws Exception {
		// By default nothing
		
	}

	public boolean getEnabled() {
		return enabled;
	}
}
