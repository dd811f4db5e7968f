// Stand-in for the host platform's exception: an error code whose message is formatted with the arguments.
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    // A trailing Throwable among the arguments also becomes the cause.
    public KDException(ErrorCode errorCode, Object... args) {
        this(trailingThrowable(args), errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable trailingThrowable(Object[] args) {
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    // String.format with the arguments; when they do not fit the pattern they are appended.
    private static String format(String message, Object[] args) {
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            String joined = Arrays.deepToString(args);
            return message + " " + joined.substring(1, joined.length() - 1);
        }
    }
}
