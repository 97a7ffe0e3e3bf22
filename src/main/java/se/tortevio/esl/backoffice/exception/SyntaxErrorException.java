/*
 * Unchecked exception for syntax errors that carries a ResultCode for callers to report.
 */
package se.tortevio.esl.backoffice.exception;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;

@SuppressWarnings("serial")
public class SyntaxErrorException extends RuntimeException {
    /**
     * Defaults to ERROR_SYNTAX_ERROR; only the two constructors that take a ResultCode replace it,
     * and they store whatever value is passed, null included.
     */
    private ResultCode resultCode = ResultCode.ERROR_SYNTAX_ERROR;

    public SyntaxErrorException() {
        super();
    }

    public SyntaxErrorException(String s) {
        super(s);
    }

    public SyntaxErrorException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public SyntaxErrorException(String s, ResultCode resultCode) {
        super(s);

        this.resultCode = resultCode;
    }

    public SyntaxErrorException(String s, ResultCode resultCode, Throwable throwable) {
        super(s, throwable);

        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

}
