/*
 * Reports a thread name with its lock count, or an error text alone; the first constructor takes
 * the count before the thread.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;

@Data
public class DiagnosticsInfoLifeLock implements Serializable {
  private String thread;
  private long lockCount;
  private String nullPtrErrorInfo;

  public DiagnosticsInfoLifeLock(long lockCount, String thread) {
    this.lockCount = lockCount;
    this.thread = thread;
  }

  public DiagnosticsInfoLifeLock(String nullPtrErrorInfo) {
    this.nullPtrErrorInfo = nullPtrErrorInfo;
  }
}
