/*
 * Metric statistics query extended with the alarm it is evaluated for, given by name or as a full
 * Alarm object. Both are only stored.
 */
package kd.bos.ha.watch.data;

import kd.bos.ha.watch.alarm.Alarm;

public class GetAlarmStatisticsRequest extends GetMetricStatisticsRequest {

    private String alarmName;
    private Alarm alarm;

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
    }
}
