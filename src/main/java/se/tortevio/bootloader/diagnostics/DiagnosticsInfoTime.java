/*
 * Serializable timestamp holding epoch milliseconds plus a readable form worked out once, when the
 * object is built.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class DiagnosticsInfoTime implements Serializable {
    private long time;
    private String hrTime;

    public DiagnosticsInfoTime() {
        time = System.currentTimeMillis();
        // Date.toString formats in the JVM default time zone, so the readable form depends on
        // where it runs.
        hrTime = (new Date(time)).toString();
    }

    public DiagnosticsInfoTime(long time) {
        this.time = time;
        hrTime = (new Date(time)).toString();
    }
}
