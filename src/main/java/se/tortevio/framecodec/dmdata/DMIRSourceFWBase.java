/*
 * Base for firmware-report frames that carry a version in bytes 1 and 2. The version is decoded
 * with Utils.bytesToShort and encoded from the last two of the four bytes that Utils.intToBytes
 * gives with the same flag.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper = true)
public abstract class DMIRSourceFWBase extends DMIRBase {

	private final int firmwareVersion;

	public DMIRSourceFWBase(IRBytesProvider source, DMIRCommand command) {
		super(source, command);
		// The short is widened to int, so a decoded version always stays within the short range.
		firmwareVersion = Utils.bytesToShort(
				Arrays.copyOfRange(source.encode(null), 1, 3), true);
	}

	public DMIRSourceFWBase(int firmwareVersion, DMIRCommand command) {
		super(command);
		this.firmwareVersion = firmwareVersion;
	}

	@Override
	public byte[] encode(Boolean block, PaddedLengthProvider l) {
		byte[] rval = encode(getCommand(), block, l);
		byte[] tmp = Utils.intToBytes(firmwareVersion, true);
		rval[1] = tmp[2];
		rval[2] = tmp[3];
		return rval;
	}

}
