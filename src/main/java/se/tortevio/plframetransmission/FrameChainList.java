/*
 * Collects frame chains in insertion order and prepares their frames when they are added. Each add
 * sets the frames to READY and, unless told otherwise, wraps their data with
 * BasestationFrameSpecification.buildTagFrame using TagId.SINGLE_FRAME and a transmission type.
 * The caller's list is then kept inside a new FrameChain. Callers walk the chains by index with
 * getChain and hasChainAfter.
 */
package se.tortevio.plframetransmission;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.diagnostics.DiagnosticsInfoFrameChainList;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.infrastructure.basestation.ir.TagId;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * A list of frame chains.
 */
public class FrameChainList {
    private static final Logger LOG = LogManager.getLogger(FrameChainList.class);
    List<FrameChain> chains;

    public FrameChainList() {
        chains = new ArrayList<FrameChain>();
    }

    public FrameChain getChain(int index) {
        return chains.get(index);
    }

    public boolean hasChainAfter(int index) {
        // With 3 chains, index 1 gives 2 > 1, so true; index 2 gives false. With no chains, index
        // -1 gives -1 > -1, so false.
        return (chains.size() - 1 > index);
    }

    public void addChain(List<Frame> frames) {
        // Uses transmission type 0, with the tag and length added.
        addChainWithType(frames, (byte) 0);
    }

    public void addChainWithType(List<Frame> frames, byte transmissionType) {
        addChainWithSpecification(frames, transmissionType, true);
    }

    public void addChainWithSpecification(List<Frame> frames, byte transmissionType, boolean addTagAndLength) {
        // A null or empty list adds nothing, so getChainCount stays the same.
        if(frames==null||frames.size()==0){
            return;//no chain is created without frames
        }
        // Frames are changed in place, and the new chain keeps this same list object.
        frames.forEach(frame -> {frame.setState(FrameState.READY);});
        if(addTagAndLength){
            frames.forEach(frame -> { frame.setData(BasestationFrameSpecification.buildTagFrame(frame.getData(), TagId.SINGLE_FRAME, transmissionType)); });
        }
        chains.add(new FrameChain(frames));
    }

    public int getChainCount() {
        return chains.size();
    }

    public void addChainFrames(FrameChain frameChain, byte transmissionType) {
        // Reuses the existing chain's list and frame objects. They are set back to READY, their
        // data is wrapped again, and both chains share the list.
        this.addChainWithType(frameChain.getFrames(), transmissionType);

    }

    public void applyRequest(final PLFTRequest request) {
        if(chains==null||chains.size()==0){
            return;//nothing to apply the request to
        }
        chains.forEach(chain -> {chain.applyRequest(request);});
    }

    @Override
    public String toString() {
        return "FrameChainList [size: " + chains.size() + "]";
    }

    public DiagnosticsInfoFrameChainList getDiagnosticsInfo() {
        try {
            // The list's identity hash is its id. A RuntimeException from any chain is returned as
            // a diagnostics object carrying the stack trace.
            DiagnosticsInfoFrameChainList r = new DiagnosticsInfoFrameChainList(System.identityHashCode(this));
            chains.forEach((FrameChain f) -> { r.addFrameChain(f.getDiagnosticsInfo()); });
            return r;
        } catch (RuntimeException e) {
            return new DiagnosticsInfoFrameChainList(ExceptionUtils.getFullStackTrace(e));
        }
    }

    public List<FrameChain> getChains() {
        return chains;
    }
}
