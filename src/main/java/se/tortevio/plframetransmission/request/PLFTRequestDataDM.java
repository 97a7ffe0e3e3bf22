/*
 * Request data holding one frame list and mask, which applyAdjustment repeats as extra chains
 * according to the false-ack level.
 */
package se.tortevio.plframetransmission.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.Frame;

public class PLFTRequestDataDM extends PLFTRequestData {
	private static final Logger LOG = LogManager.getLogger(PLFTRequestDataDM.class);

	private List<Frame> frames;
	private byte mask;

	public PLFTRequestDataDM(PLFTRequest plftRequest) {
		super(plftRequest);
	}

	public void setFrames(ArrayList<Frame> framesList, byte mask) {
		this.frames = framesList;
		this.mask = mask;
	}

	@Override
	protected void applyAdjustment(int falseAckLevel) {
		// Without a prior setFrames call, nothing is added.
		if (frames == null) {
			LOG.debug("D26458 : {} No adjustment performed for DMPLFTRequest for false ack level", plftRequest.getBarcode());
			return;
		}

		LOG.debug("D26429 : {} Adjusting DMPLFTRequest for false ack level", plftRequest.getBarcode());
		for (int i = 0; i < getExtraFrames(falseAckLevel); i++) {
			final ArrayList<Frame> frames2 = new ArrayList<>();
			for (Frame frame : frames) {
				// Each copy clones the data bytes and is built from the data alone; a level that
				// gives 2 extra frames adds the list twice.
				frames2.add(new Frame(frame.getData().clone()));
			}

			addFrames(this, frameChainList, frames2, mask);
		}
	}
}
