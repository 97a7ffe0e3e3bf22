/*
 * Base for hardware-report frames that carry one revision byte at index 1. The byte is taken from
 * the provider when decoding and written back into the zeroed frame when encoding.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

@EqualsAndHashCode(callSuper = true)
public abstract class DMIRSourceHWBase extends DMIRBase {

	private final byte hardwareRevision;

	public DMIRSourceHWBase(IRBytesProvider source, DMIRCommand command) {
		super(source, command);
		hardwareRevision = source.encode(null)[1];
	}

	public DMIRSourceHWBase(byte hardwareRevision, DMIRCommand command) {
		super(command);
		this.hardwareRevision = hardwareRevision;
	}

	@Override
	public byte[] encode(Boolean block, PaddedLengthProvider l) {
		byte[] rval = encode(getCommand(), block, l);
		// Needs a frame of at least two bytes, or this write throws.
		rval[1] = hardwareRevision;
		return rval;
	}

}
