/*
 * Holds shared string constants for graceful restarts: three restart mode names and two URL paths
 * under /monitor/goldeye, for restart and service status.
 */
package kd.bos.ha.http.service.api.gracefulrestart;

public class GracefulRestartConstant {

    public static final String ROLLING_RESTART = "rollingRestart";
    public static final String SINGLE_RESTART = "singleRestart";
    public static final String CANCEL_ROLLING_RESTART = "cancelRollingRestart";

    public static final String GRACEFUL_RESTART_URL = "/monitor/goldeye/gracefulRestart";
    public static final String QUERY_SERVICE_STATUS_URL = "/monitor/goldeye/serviceStatus";

}
