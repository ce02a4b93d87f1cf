/*
 * Reads the watch settings from the system properties "ha.watch.monitor", "ha.watch.alarmlist" and
 * "ha.watch.actionlist" into static fields that every instance shares. The constructor registers
 * change observers first and then does the initial load, so later edits reparse the same
 * properties. The observers do nothing once AbstractJsonParse reports the MC flag set, leaving
 * control to HaMonitorConfig. An enable change starts or stops WatchServer and the metric
 * reporter. An alarm or action change rebuilds the alarm list and reloads WatchServer metadata.
 */
package kd.bos.ha.config.impl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.ha.config.AbstractJsonParse;
import kd.bos.ha.config.HaConfig;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.core.MetricReporter;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class HaMcConfig implements HaConfig {

    public static final String FALSE_STR = "false";
    /**
     * Static, so every HaMcConfig instance reports the last parsed values; the defaults apply
     * until a property is parsed.
     */
    private static boolean enabled = false;
    private static int interval = 15;
    private static List<Alarm> alarmList = null;
    private static Log logger = LogFactory.getLog(HaMcConfig.class);

    public HaMcConfig() {
        // Any failure is logged and swallowed, so the defaults (disabled, 15 seconds, null alarm
        // list) stay in effect.
        try {
            initHaWatchMonitorListener();
            initHaWatchMonitor();
            initAlarmConfigListener();
            initAlarmList();
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    @Override
    public boolean isEnable() {
        return enabled;
    }

    @Override
    public int getInterval() {
        return interval;
    }

    @Override
    public List<Alarm> getAlarmList() {
        return alarmList;
    }

    private static void initHaWatchMonitorListener() {
        ConfigurationUtil.observeChange("ha.watch.monitor", (key, newValue) -> {
            // After the MC flag is set, HaMonitorConfig owns start and stop, so this observer must
            // not toggle the server.
            if (AbstractJsonParse.isMCInitialized()) {
                return;
            }
            initHaWatchMonitor();
            if (enabled) {
                WatchServer.getInstance().start();
                MetricReporter.startHAWatch();
            } else {
                WatchServer.getInstance().stop();
                MetricReporter.stopHAWatch();
            }
        });

    }

    private static void initHaWatchMonitor() {
        // The property holds properties-file text, for example "enable=true" and "interval=5" on
        // separate lines, parsed with java.util.Properties.
        String config = System.getProperty("ha.watch.monitor");
        try {
            if (config == null) {
                // With no property set, the current enabled and interval values are left
                // untouched.
                return;
            }
            Properties props = new Properties();
            props.load(new StringReader(config));
            String intervalString = props.getProperty("interval", "15");
            interval = Integer.parseInt(intervalString);
            // Values at or below 10 are raised to 10: "interval=5" gives 10, while "interval=20"
            // stays 20.
            if (interval <= 10) {
                interval = 10;
            }
            enabled = Boolean.parseBoolean(props.getProperty("enable", FALSE_STR));
        } catch (Exception ex) {
            logger.error("ha.watch.monitor configure error:" + ex.getMessage());
        }
    }

    private static void initAlarmConfigListener() {
        // Alarm and action lists are parsed together, so a change to either one rebuilds the whole
        // list.
        ConfigurationUtil.observeChange("ha.watch.alarmlist", (key, newValue) -> {
            if (AbstractJsonParse.isMCInitialized()) {
                return;
            }
            initAlarmList();
            WatchServer.getInstance().getMetaStore().reloadMetaData();
        });
        ConfigurationUtil.observeChange("ha.watch.actionlist", (key, newValue) -> {
            if (AbstractJsonParse.isMCInitialized()) {
                return;
            }
            initAlarmList();
            WatchServer.getInstance().getMetaStore().reloadMetaData();
        });
    }

    /**
     * Package-private, unlike the other loaders; it combines both JSON properties into one list.
     */
    static void initAlarmList() {
        String alarmJson = System.getProperty("ha.watch.alarmlist");
        String actionListJson = System.getProperty("ha.watch.actionlist");
        if (StringUtils.isEmpty(alarmJson)) {
            alarmList = new ArrayList<Alarm>(0);
        }
        // The parse runs even when alarmJson is empty; if it throws, alarmList keeps the value set
        // just before it or the earlier list.
        try {
            alarmList = AbstractJsonParse.jsonToAlarmList(alarmJson, actionListJson);
        } catch (Exception e) {
            //配置有误时忽略，保留现有的报警列表
        }

    }
}
