/*
 * Serializable diagnostic result holding failure, timeout and roaming flags, a final task name and
 * data text, with Lombok-generated accessors, equality and string form.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter
@ToString
@EqualsAndHashCode
public class DiagnosticsInfoPLFTResponse implements Serializable {

    private boolean failed;
    private boolean timedOut;
    private boolean isRoaming;
    private String finalTask;
    private String data;
    private String nullPtrErrorInfo;

    public DiagnosticsInfoPLFTResponse (boolean failed, boolean timedOut, boolean isRoaming, String finalTask, String data) {
        this.failed = failed;
        this.timedOut = timedOut;
        this.isRoaming = isRoaming;
        this.finalTask = finalTask;
        this.data = data;
    }

    /**
     * Error-only form: all three flags stay false and the other strings stay null.
     */
    public DiagnosticsInfoPLFTResponse (String nullPtrErrorInfo)   {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
