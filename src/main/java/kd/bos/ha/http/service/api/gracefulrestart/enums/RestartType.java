/*
 * Maps the integer codes 0, 1 and 2 to wait modes: graceful wait, no wait, or custom wait time.
 */
package kd.bos.ha.http.service.api.gracefulrestart.enums;

public enum RestartType {
    GRACEFUL_WAIT(0), NO_WAIT(1), CUSTOM_WAITTIME(2);

    private int code;

    RestartType(int code) {
        this.code = code;
    }

    /**
     * Unmatched codes such as -1 return null, not an exception.
     */
    public static RestartType codeOfType(int code) {
        for (RestartType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

}
