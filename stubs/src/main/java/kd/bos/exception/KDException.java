/*
 * Stand-in for the host's business exception base; the page shows its message as an error.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        return msg == null || args == null || args.length == 0 ? msg : MessageFormat.format(msg, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
