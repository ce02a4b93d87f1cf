/*
 * Defines the three settings a watch config supplies: enabled flag, polling interval and alarm
 * list.
 */
package kd.bos.ha.config;

import java.util.List;

import kd.bos.ha.watch.alarm.Alarm;

public interface HaConfig {
    boolean isEnable();

    int getInterval();

    List<Alarm> getAlarmList();
}
