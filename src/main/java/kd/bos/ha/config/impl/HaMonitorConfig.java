/*
 * Takes the watch settings from AlarmConfigUtils rather than system properties and keeps them in
 * static fields that every instance shares. The constructor registers one config listener before
 * the initial load. The listener handles the "ha.mc.config.init" key by setting the MC flag in
 * AbstractJsonParse. It ignores all other keys until that flag is true, which is the reverse of
 * HaMcConfig's check. An enable change starts or stops WatchServer and the metric reporter. An
 * interval change only updates the field. An alarm or action list change rebuilds the list and
 * reloads WatchServer metadata.
 */
package kd.bos.ha.config.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.alarm.config.AlarmConfigListener;
import kd.bos.eye.api.alarm.config.AlarmConfigUtils;
import kd.bos.ha.config.AbstractJsonParse;
import kd.bos.ha.config.HaConfig;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.core.MetricReporter;
import kd.bos.util.StringUtils;

public class HaMonitorConfig implements HaConfig {

    private static boolean enabled = false;
    private static int interval = 15;
    private static List<Alarm> alarmList = null;
    private static Log logger = LogFactory.getLog(HaMonitorConfig.class);

    /**
     * A failure at any step is logged; the steps after it are skipped and their fields keep their
     * defaults.
     */
    public HaMonitorConfig() {
        try {
            initListener();
            initEnabled();
            initInterval();
            initAlarmList();
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    private static void initAlarmList() {
        String alarmJson = AlarmConfigUtils.getAlarmListJson();
        String actionListJson = AlarmConfigUtils.getActionListJson();
        // Empty alarm JSON yields an empty list and skips parsing, even if action JSON exists.
        if (StringUtils.isEmpty(alarmJson)) {
            alarmList = new ArrayList<>(0);
            return;
        }
        try {
            // On a parse error the previous list is kept and the error is logged with the
            // offending JSON.
            alarmList = AbstractJsonParse.jsonToAlarmList(alarmJson, actionListJson);
        } catch (Exception e) {
            //解析报警信息报错不应影响自监控功能。
            logger.error("HaWatch--Get Alarm data from json have an exception,json: " + alarmJson, e);
        }
    }

    private static void initInterval() {
        // Taken as given, with no lower bound, unlike the 10-second floor in HaMcConfig.
        interval = AlarmConfigUtils.getIntervalSecondes();
    }

    private static void initEnabled() {
        enabled = AlarmConfigUtils.isEnable();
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

    private static void initListener() {
        AlarmConfigUtils.addAlarmConfigListener(
                new AlarmConfigListener() {
                    @Override
                    public void configChanged(String key, String value) {
                        // This key is always processed, even before the flag is set, since it is
                        // what sets the flag; "TRUE" also counts as true.
                        if ("ha.mc.config.init".equals(key)) {
                            AbstractJsonParse.setMCInitialized("true".equalsIgnoreCase(value));
                            return;
                        }
                        // Until the MC flag is true, changes to the monitor keys are dropped, so
                        // the values loaded at construction stay in use.
                        if (!AbstractJsonParse.isMCInitialized()) {
                            return;
                        }
                        if ("ha.monitor.config.enable".equals(key)) {
                            initEnabled();
                            if (enabled) {
                                WatchServer.getInstance().start();
                                MetricReporter.startHAWatch();
                            } else {
                                WatchServer.getInstance().stop();
                                MetricReporter.stopHAWatch();
                            }
                        } else if ("ha.monitor.config.interval".equals(key)) {
                            initInterval();
                        } else if ("ha.monitor.config.alarmList".equals(key) || "ha.monitor.config.actionList".equals(key)) {
                            initAlarmList();
                            // Metadata is reloaded after the list is rebuilt, so WatchServer sees
                            // the new alarms.
                            WatchServer.getInstance().getMetaStore().reloadMetaData();
                        }
                    }
                }
        );
    }
}
