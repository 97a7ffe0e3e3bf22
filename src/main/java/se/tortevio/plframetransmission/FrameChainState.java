package se.tortevio.plframetransmission;

/**
 * State of a frame chain.
 */
public enum FrameChainState {
    /**
     * New chains start READY; every later state is set by callers through setState.
     */
    READY, TRANSMITTING, TRANSMITTED, FAILED;
}
