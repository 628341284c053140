/* Stand-in for the platform's runtime exception: the message, formatted from an error code's pattern or given. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }

    public KDException(String message) {
        super(message);
    }
}
