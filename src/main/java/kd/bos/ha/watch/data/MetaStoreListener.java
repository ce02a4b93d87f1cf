/*
 * Callback for code that must react once the alarm list is reloaded.
 */
package kd.bos.ha.watch.data;

import java.util.List;

import kd.bos.ha.watch.alarm.Alarm;

public interface MetaStoreListener {
	public void afterReloadAlarmList(List<Alarm> alarmList);
}
