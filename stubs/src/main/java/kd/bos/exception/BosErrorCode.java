// Stand-in for the platform class kd.bos.exception.BosErrorCode: the error code whose message is its first argument.
package kd.bos.exception;

public class BosErrorCode {

    public static final BosErrorCode bOS = new BosErrorCode();
}
