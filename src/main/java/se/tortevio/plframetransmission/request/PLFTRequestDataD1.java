/*
 * Request data that, once setProtocol has been called, adds extra copies of its frame chains
 * according to a false-ack level.
 */
package se.tortevio.plframetransmission.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChain;

public class PLFTRequestDataD1 extends PLFTRequestData {
	private static final Logger LOG = LogManager.getLogger(PLFTRequestDataD1.class);

	private boolean falseAckAdjustment = false;
	private ProtocolSpecification protocol;

	public PLFTRequestDataD1(PLFTRequest plftRequest) {
		super(plftRequest);
	}

	public void setProtocol(ProtocolSpecification protocol) {
		// Setting a protocol is what enables the adjustment, so applyAdjustment does nothing until
		// then, and protocol is set whenever it is used.
		this.falseAckAdjustment = true;
		this.protocol = protocol;
	}

	@Override
	protected void applyAdjustment(int falseAckLevel) {
		if (!falseAckAdjustment) {
			return;
		}

		LOG.debug("D26450 : Adjusting D1PLFTRequest for false ack level, barcode: " + plftRequest.getBarcode());
		// Copies are collected first and added after the loops, so the chain list is not changed
		// while it is iterated and new chains are not copied again; for example, 2 chains and 3
		// extra rounds add 6 chains.
		final List<ArrayList<Frame>> framesList = new ArrayList<>();

		// Each round copies every chain frame by frame, cloning the data array so that copies do
		// not share bytes with the originals.
		for (int i = 0; i < getExtraFrames(falseAckLevel); i++) {
			for (FrameChain fc : frameChainList.getChains()) {
				final ArrayList<Frame> newFrames = new ArrayList<>();
				for (Frame frame : fc.getFrames()) {
					Frame clonedFrame = new Frame(frame.getData().clone(), frame.getType());
					clonedFrame.setRequest(plftRequest);
					newFrames.add(clonedFrame);
				}
				framesList.add(newFrames);
			}
		}

		for (ArrayList<Frame> f : framesList) {
			frameChainList.addChainWithSpecification(f, protocol.getProtocolMask(), false);
		}
	}
}
