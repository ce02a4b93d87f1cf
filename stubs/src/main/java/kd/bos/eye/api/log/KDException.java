// Stand-in for the platform class kd.bos.eye.api.log.KDException.
package kd.bos.eye.api.log;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
