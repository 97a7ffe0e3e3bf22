/*
 * Builds a printable stack trace of the current thread for log messages, without throwing an
 * exception.
 */
package se.tortevio.commons.util;

/**
 * Helpers for log messages.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * The calling thread's stack, one frame a line, starting at the caller of this method.
     */
    public static String getCurrentStackTrace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder builder = new StringBuilder();
        // 0 is getStackTrace and 1 is this method.
        for (int i = 2; i < stack.length; i++) {
            // Each frame gets a tab and "at" in front, as in printed exception traces, and ends
            // with the platform line separator.
            builder.append("\tat ").append(stack[i]).append(System.lineSeparator());
        }
        return builder.toString();
    }
}
