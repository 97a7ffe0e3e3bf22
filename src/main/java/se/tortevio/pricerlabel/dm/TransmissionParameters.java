/*
 * Fluent holder for transmission flags. Each with-method sets one flag to true and returns the
 * same instance for chaining. Flags start false and cannot be cleared. PreloadCommandDM and
 * UnLinkCommandDM build these in createTransmissionParameters.
 */
package se.tortevio.pricerlabel.dm;

public class TransmissionParameters {

	private boolean preloadRequested;
	private boolean keepFlagSet;
	private boolean finalUpdate;
	private boolean unlinkRequested;

	public TransmissionParameters withPreload() {
		this.preloadRequested = true;
		return this;
	}

	public TransmissionParameters withKeepFlag() {
		this.keepFlagSet = true;
		return this;
	}

	public TransmissionParameters withFinalUpdate() {
		this.finalUpdate = true;
		return this;
	}

	public TransmissionParameters withUnlink() {
		this.unlinkRequested = true;
		return this;
	}

	public boolean isPreloadRequested() {
		return preloadRequested;
	}

	public boolean isKeepFlagSet() {
		return keepFlagSet;
	}

	public boolean isFinalUpdate() {
		return finalUpdate;
	}
	
	public boolean isUnlinkRequested() {
		return unlinkRequested;
	}
}
