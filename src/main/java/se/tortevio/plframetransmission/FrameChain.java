/*
 * Holds an ordered list of frames sent as one chain, plus a state that starts at READY and changes
 * only through setState. The list passed in is stored as is, not copied, so getFrames, addFrame,
 * insertFrame and the iterator all work on the caller's list. applyRequest and getDiagnosticsInfo
 * walk every frame. The iterator supports peek but rejects remove.
 */
package se.tortevio.plframetransmission;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.diagnostics.DiagnosticsInfoFrameChain;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * One chain consists in one or more frames.
 */
public class FrameChain implements Iterable<Frame> {
    private static final Logger LOG = LogManager.getLogger(FrameChain.class);

    private FrameChainState state;
    private final List<Frame> frames;

    public FrameChain(List<Frame> frames) {
        super();
        this.frames = frames;
        state = FrameChainState.READY;
    }

    public FrameChain() {
        this(new ArrayList<Frame>());
    }

    private class FrameChainIterator implements PeekingIterator<Frame> {

        private final PeekingIterator<Frame> delegate;

        private FrameChainIterator(Iterator<Frame> delegate) {
            // Guava's peekingIterator lets callers look at the next frame without consuming it.
            this.delegate = Iterators.peekingIterator(delegate);
        }

        @Override
        public boolean hasNext() {
            return this.delegate.hasNext();
        }

        @Override
        public Frame peek() {
            return this.delegate.peek();
        }

        @Override
        public Frame next() {
            return this.delegate.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
    }

    @Override
    public PeekingIterator<Frame> iterator() {
        return new FrameChainIterator(frames.iterator());
    }

    public Frame getFirstFrame() {
        // A null or empty list throws IllegalArgumentException rather than returning null.
        if (frames == null || frames.isEmpty()) {
            throw new IllegalArgumentException("Internal error, framechain should not be empty.");
        }

        return frames.get(0);
    }

    public void addFrame(Frame f) {
        frames.add(f);
    }

    public void insertFrame(int index, Frame frame) {
        // Per the List contract, index must be between 0 and size. Index 0 makes this frame the
        // new first frame.
        frames.add(index, frame);
    }

    public void applyRequest(final PLFTRequest request) {
        frames.forEach(frame -> {frame.setRequest(request);});
    }

    public boolean matchesLastFrame(Frame frame){
        // Compares ids, not object identity. On an empty chain, get(-1) throws
        // IndexOutOfBoundsException.
        return frames.get(frames.size()-1).getId()==frame.getId();
    }

    @Override
    public String toString() {
        return "FrameChain [state=" + state + "]";
    }

    public DiagnosticsInfoFrameChain getDiagnosticsInfo() {
        try {
            // Uses the chain's identity hash as its id. Any RuntimeException raised while
            // collecting frame info is returned as a diagnostics object carrying the full stack
            // trace.
            DiagnosticsInfoFrameChain r = new DiagnosticsInfoFrameChain(System.identityHashCode(this), state);
            frames.forEach((Frame f) -> { r.addFrame(f.toDiagnosticsInfo());});
            return r;
        } catch (RuntimeException e) {
            return new DiagnosticsInfoFrameChain(ExceptionUtils.getFullStackTrace(e));
        }
    }

    public List<Frame> getFrames() {
        return frames;
    }

    public FrameChainState getState() {
        return state;
    }

    public void setState(FrameChainState state) {
        this.state = state;
    }


}
