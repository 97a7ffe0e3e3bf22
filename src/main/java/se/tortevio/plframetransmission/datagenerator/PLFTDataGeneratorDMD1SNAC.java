/*
 * Abstract base for the SNAC generators. It stores the frame ids and the chain length, and
 * subclasses call sendSnacFrames from generate(). That method builds one SNAC_FRAME per frame id
 * and puts them all in a single chain. The chain is then added through
 * PLFTRequestData.addFrameChains with the request's protocol mask.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLFrameSpecification;

public abstract class PLFTDataGeneratorDMD1SNAC extends PLFTDataGeneratorBase {
    
    /**
     * The iteration order of this collection sets the frame order in the chain. An empty
     * collection yields an empty chain that is still passed on.
     */
    protected final Collection<Integer> frameIds;
    protected final int chainLength;

    public PLFTDataGeneratorDMD1SNAC(
            PLFTRequest plftRequest, Collection<Integer> frameIds, int chainLength) {
        super(plftRequest);
        this.frameIds = frameIds;
        this.chainLength = chainLength;
    }

    /**
     * Final and package-private, so subclasses in this package can call it but cannot change how
     * the chain is built.
     */
    final void sendSnacFrames() {
        List<Frame> frameList = new ArrayList<>();
        // Each frame gets its own id but the same chainLength. For example, ids [1, 2, 3] with
        // chainLength 3 give three frames that all say 3.
        frameIds.forEach(i -> frameList.add(new Frame(
                PLFrameSpecification.buildLdAccFrame(
                        plftRequest.getBarcode().getPLId(),
                        plftRequest.getProtocol().getProtocolCode(),
                        i,
                        chainLength),
                FrameType.SNAC_FRAME)));

        List<List<Frame>> fod = new ArrayList<>();
        fod.add(frameList);

        // A fresh FrameChainList is passed on each call, so repeated calls do not accumulate
        // chains.
        PLFTRequestData.addFrameChains(
                (PLFTRequestData) PLFTRequestDataFactory
                        .getData(plftRequest), new FrameChainList(),
                fod, plftRequest.getProtocol().getProtocolMask());
    }
}
