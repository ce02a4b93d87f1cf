/*
 * Wraps an Alarm so that monitor item collections identify it by category, metric name and alarm
 * name.
 */
package kd.bos.ha.watch.server.monitor;

import kd.bos.ha.watch.alarm.Alarm;

public class AlarmMonitorItem {

    private Alarm alarm;

    public Alarm getAlarm() {
        return alarm;
    }

    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
    }

    @Override
    public int hashCode() {
        // ANDing the three hash codes keeps equal items hashing equally, since equals compares the
        // same three fields.
        return alarm.getCategory().hashCode() & alarm.getMetricName().hashCode() & alarm.getName().hashCode();
    }

    @Override
    public boolean equals(Object x) {
        AlarmMonitorItem item = (AlarmMonitorItem)x;
        if( x == null ) {
            return false;
        }
        return item.getAlarm().getCategory().equals(alarm.getCategory()) && item.getAlarm().getMetricName().equals(alarm.getMetricName())
                && item.getAlarm().getName().equals(alarm.getName());
    }

}
