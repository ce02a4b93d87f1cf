// Stand-in for the platform class kd.bos.eye.api.alarm.config.AlarmConfigUtils: the monitor's alarm settings, read from system properties.
package kd.bos.eye.api.alarm.config;

import kd.bos.util.ConfigurationUtil;

public class AlarmConfigUtils {

    private static final String[] KEYS = {"ha.mc.config.init", "ha.monitor.config.enable", "ha.monitor.config.interval",
            "ha.monitor.config.alarmList", "ha.monitor.config.actionList"};

    public static boolean isInitialized() {
        return Boolean.getBoolean("ha.mc.config.init");
    }

    public static boolean isEnable() {
        return Boolean.getBoolean("ha.monitor.config.enable");
    }

    public static int getIntervalSecondes() {
        return Integer.getInteger("ha.monitor.config.interval", 15);
    }

    public static String getAlarmListJson() {
        return System.getProperty("ha.monitor.config.alarmList");
    }

    public static String getActionListJson() {
        return System.getProperty("ha.monitor.config.actionList");
    }

    public static void addAlarmConfigListener(AlarmConfigListener listener) {
        for (String key : KEYS) {
            ConfigurationUtil.observeChange(key, listener::configChanged);
        }
    }
}
