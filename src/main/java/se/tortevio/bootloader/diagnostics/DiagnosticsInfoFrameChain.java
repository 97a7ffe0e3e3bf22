/*
 * Groups the diagnostic frames of one chain with its identity hash and state, or carries only an
 * error text.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import se.tortevio.plframetransmission.FrameChainState;

@Data
public class DiagnosticsInfoFrameChain implements Serializable {
    private int idHashCode;
    private FrameChainState state;
    private List<DiagnosticsInfoFrame> frames = new ArrayList<>();
    private String nullPtrErrorInfo;

    public DiagnosticsInfoFrameChain(int idHashCode, FrameChainState state) {
        this.idHashCode = idHashCode;
        this.state = state;
    }

    public DiagnosticsInfoFrameChain(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    public void addFrame(DiagnosticsInfoFrame frameAlerts){
        frames.add(frameAlerts);
    }
}
