// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        this(new ErrorCode("0", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 || errorCode.getMessage() == null
                ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
