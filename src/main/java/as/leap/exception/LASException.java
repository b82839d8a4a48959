/*
 * An unchecked SDK error, so callers need not declare it; it carries a code and, for server
 * replies, an HTTP status.
 */
package as.leap.exception;

/**
 * An error of the SDK: a code of the server's (or one of the codes below) and its message.
 */
public class LASException extends RuntimeException {

    public static final int OTHER_CAUSE = -1;
    public static final int OBJECT_NOT_FOUND = 101;
    public static final int INVALID_JSON = 107;
    public static final int TIMEOUT = 124;

    private final int code;
    /**
     * Zero unless setHttpStatusCode is called, as LASExceptionHandler.volleyError does for server
     * replies.
     */
    private int httpStatusCode;

    public LASException(int code, String message) {
        super(message);
        this.code = code;
    }

    public LASException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public LASException(Throwable cause) {
        // Uses OTHER_CAUSE and copies the cause's message, which may be null.
        this(OTHER_CAUSE, cause.getMessage(), cause);
    }

    public int getCode() {
        return code;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
