/*
 * Records diagnostic values for one frame, or only an error text when those values are absent.
 * Lombok's @Data generates getters, setters, equals, hashCode and toString over every field,
 * including the error text.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;
import se.tortevio.infrastructure.basestation.ir.FrameState;

@Data
public class DiagnosticsInfoFrame implements Serializable {
    private int idHashCode;
    private long plftRequestId;
    private int frameId;
    private String basestationResponse;
    private long delayAtPhysical;
    private FrameState state;
    private boolean transmitted;
    /**
     * Set only by the single-string constructor; the full constructor leaves it null.
     */
    private String nullPtrErrorInfo;

    public DiagnosticsInfoFrame(int idHashCode, long plftRequestId,
            int frameId,
            String basestationResponse,
            long delayAtPhysical,
            FrameState state,
            boolean transmitted) {
        this.idHashCode = idHashCode;
        this.plftRequestId = plftRequestId;
        this.frameId = frameId;
        this.basestationResponse = basestationResponse;
        this.delayAtPhysical = delayAtPhysical;
        this.state = state;
        this.transmitted = transmitted;
    }

    /**
     * Error-only instance: numeric fields stay 0, transmitted stays false and state stays null.
     */
    public DiagnosticsInfoFrame(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
