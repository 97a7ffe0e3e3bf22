/*
 * Base for frames whose only content is the command code. Encoding is just DMIRBase's static
 * encode for the stored command, so every byte after byte 0 stays zero, including any padding.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

@EqualsAndHashCode(callSuper = true)
public abstract class DMIRSourceGenericNoData extends DMIRBase {

	public DMIRSourceGenericNoData(IRBytesProvider source, DMIRCommand command) {
		super(source, command);
	}

	public DMIRSourceGenericNoData(DMIRCommand command) {
		super(command);
	}

	@Override
	public byte[] encode(Boolean block, PaddedLengthProvider l) {
		return encode(getCommand(), block, l);
	}

}
