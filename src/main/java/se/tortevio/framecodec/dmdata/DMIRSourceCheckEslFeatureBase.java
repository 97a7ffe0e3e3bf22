/*
 * Base for feature-check frames that carry two feature bytes. They are read from indices 1 and 2
 * when decoding and written twice when encoding, at 1-2 and again at 3-4.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

@EqualsAndHashCode(callSuper = true)
public abstract class DMIRSourceCheckEslFeatureBase extends DMIRBase {

	private final byte[] featureBytes;

	public DMIRSourceCheckEslFeatureBase(IRBytesProvider source, DMIRCommand command) {
		super(source, command);
		featureBytes = Arrays.copyOfRange(source.encode(null), 1, 3);

	}
	
	public DMIRSourceCheckEslFeatureBase(byte[] featureBytes, DMIRCommand command) {
		super(command);
		// The caller's array is kept as is, so later changes to it show up in encoded frames.
		this.featureBytes = featureBytes;

	}

	@Override
	public byte[] encode(Boolean block, PaddedLengthProvider l) {
		// The frame must hold at least five bytes and featureBytes at least two, or these writes
		// throw ArrayIndexOutOfBoundsException.
		byte[] rval = encode(getCommand(), block, l);
		rval[1] = featureBytes[0];
		rval[2] = featureBytes[1];
		rval[3] = featureBytes[0];
		rval[4] = featureBytes[1];
		return rval;
	}

}
