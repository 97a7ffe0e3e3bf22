/*
 * Declares how a DM command source is turned into an IR bytes provider, the opposite direction to
 * DMIRSourceFactory.
 */
package se.tortevio.framecodec.dmdata;

import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRSource;

public interface DMIRBytesProviderFactory {
	public IRBytesProvider create(IRSource<DMIRCommand> source);
}
