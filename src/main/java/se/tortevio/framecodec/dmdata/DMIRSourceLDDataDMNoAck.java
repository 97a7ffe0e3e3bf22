/*
 * Uses the same frame layout and parsing as DMIRSourceLDDataDM, but tags the frame with
 * LDDATA_DM_NOACK through that class's protected constructors.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceLDDataDMNoAck extends DMIRSourceLDDataDM {

	public DMIRSourceLDDataDMNoAck(final IRBytesProvider irBytesProvider) {
		super(irBytesProvider, DMIRCommand.LDDATA_DM_NOACK);
	}

	public DMIRSourceLDDataDMNoAck(final short frameNumber, final byte[] data) {
		super(frameNumber, data, DMIRCommand.LDDATA_DM_NOACK);
	}

}
