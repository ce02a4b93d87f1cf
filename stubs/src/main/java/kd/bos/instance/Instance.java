// Stand-in for the platform class kd.bos.instance.Instance: this instance, from the settings of the README.
package kd.bos.instance;

public class Instance {

    private static volatile boolean pausedServiceByMonitor = false;

    public static String getAppName() {
        return System.getProperty("appName", "app");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "cluster");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", getAppName() + "-" + System.getProperty("host.ip", "127.0.0.1") + "-"
                + System.getProperty("monitor.http.port", "8090"));
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    public static boolean isPausedServiceByMonitor() {
        return pausedServiceByMonitor;
    }

    public static void setPausedServiceByMonitor(boolean paused) {
        pausedServiceByMonitor = paused;
    }
}
