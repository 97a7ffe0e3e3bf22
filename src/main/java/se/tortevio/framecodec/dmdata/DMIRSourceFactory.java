/*
 * Declares how an IR bytes provider is turned into a DM command source, the opposite direction to
 * DMIRBytesProviderFactory.
 */
package se.tortevio.framecodec.dmdata;

import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRSource;

public interface DMIRSourceFactory {
	public IRSource<DMIRCommand> create(IRBytesProvider bytesprovider);
}
