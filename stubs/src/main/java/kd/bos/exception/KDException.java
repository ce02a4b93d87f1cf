// Stand-in for the platform class kd.bos.exception.KDException.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(BosErrorCode errorCode, Object... args) {
        super(args.length > 0 ? String.valueOf(args[0]) : null);
    }
}
