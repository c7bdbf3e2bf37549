package kd.bos.exception;

/**
 * Stand-in for the kd.bos platform's unchecked exception carrying an {@link ErrorCode}.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        this((Throwable) null, new ErrorCode("", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        return message == null || args == null || args.length == 0 ? message : String.format(message, args);
    }
}
