/*
 * Checked exception that pairs a message with a ResultCode.
 */
package se.tortevio.basesupport.pojo.exception;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;

/**
 * A checked exception for a link or unlink that failed. The error cause is the result code that
 * the public APIs report.
 */
public class LinkError extends Exception {

    private static final long serialVersionUID = 1L;

    private final ResultCode errorCause;

    public LinkError(String message, ResultCode errorCause) {
        super(message);
        this.errorCause = errorCause;
    }

    /**
     * Returns the code exactly as given to the constructor, null included.
     */
    public ResultCode getErrorCause() {
        return errorCause;
    }
}
