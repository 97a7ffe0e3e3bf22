/*
 * Holds a serializable snapshot of the frame transmission data behind one PLFT request, with
 * Lombok's @Data generating getters, setters, equals, hashCode and toString. The full constructor
 * captures the flags, indices and hash-code integers, and setters attach the frame, chain list,
 * ready state and data generator. The single-string constructor builds a snapshot that only
 * reports a null pointer.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;
import se.tortevio.plframetransmission.request.PLFTRequestData;

@Data
public class DiagnosticsInfoPLFTRequestData implements Serializable {

    private int idHashCode;
    private boolean requiresFirstFrameResending;
    private boolean firstFrameSent;
    private int currentFrameChainIndex;
    private boolean falseAckAdjusted;
    private int idHashCodeLock;
    /**
     * frame, frameChainList, idHashCodeframeIterPeeked, frameReadyState, dataGenerator and
     * stateErrorInfo are not set by either constructor, so they keep their defaults until set.
     */
    private DiagnosticsInfoFrame frame;
    private DiagnosticsInfoFrameChainList frameChainList;
    private int idHashCodeCurrentFrameChain;
    private int idHashCodeframeIterPeeked;
    private boolean toBeRemoved;
    private boolean toBeRetransmitted;
    private PLFTRequestData.FrameReadyState frameReadyState;
    private DiagnosticsInfoDataGenerator dataGenerator;
    // Error variables
    private String stateErrorInfo;
    // Null pointer variables
    private String nullPtrErrorInfo;

    public DiagnosticsInfoPLFTRequestData(int idHashCode, boolean requiresFirstFrameResending, boolean firstFrameSent, int currentFrameChainIndex, boolean falseAckAdjusted, int idHashCodeLock, int idHashCodeCurrentFrameChain, boolean toBeRemoved, boolean toBeRetransmitted) {
        this.idHashCode = idHashCode;
        this.requiresFirstFrameResending = requiresFirstFrameResending;
        this.firstFrameSent = firstFrameSent;
        this.currentFrameChainIndex = currentFrameChainIndex;
        this.falseAckAdjusted = falseAckAdjusted;
        this.idHashCodeLock = idHashCodeLock;
        this.idHashCodeCurrentFrameChain = idHashCodeCurrentFrameChain;
        this.toBeRemoved = toBeRemoved;
        this.toBeRetransmitted = toBeRetransmitted;
    }

    /**
     * Only nullPtrErrorInfo is set, and the ints at 0 and booleans at false look like real values
     * unless that field is checked first.
     */
    public DiagnosticsInfoPLFTRequestData(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
