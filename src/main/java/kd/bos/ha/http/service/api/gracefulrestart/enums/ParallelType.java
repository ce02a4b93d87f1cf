/*
 * Maps the integer codes 0, 1 and 2 to the parallelism levels ONE, HALF and ALL.
 */
package kd.bos.ha.http.service.api.gracefulrestart.enums;

public enum ParallelType {

    ONE(0), HALF(1), ALL(2);

    private int code;

    ParallelType(int code) {
        this.code = code;
    }

    /**
     * A linear scan; an unmatched code such as 3 returns null.
     */
    public static ParallelType codeOfType(int code) {
        for (ParallelType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
