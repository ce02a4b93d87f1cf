package kd.bos.ha.watch.data;

import java.util.Date;
import java.util.List;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmData;
import kd.bos.ha.watch.alarm.AlarmState;

public interface MetaStore {
	/**
	 * add MetaStoreListener when metaData reload
	 * @param listener
	 */
	public void addListener(MetaStoreListener listener);
	
	/**
	 * remove MetaStoreListener
	 * @param listener
	 */
	public void removeListener(MetaStoreListener listener) ;

	/**
	 * Alarm Data Reload
	 */
	public void reloadMetaData();
	
	/**
	 * check alarm by metricData enabled
	 * @param category
	 * @param metricName
	 * @return
	 */
	public boolean getAlarmEnabled(String category,String metricName);
	
	/**
	 * return alarm config list
	 * @return
	 */
	public List<Alarm> getAlarms();
	
	/**
	 * return alarm config by name
	 * @param category
	 * @param metricName
	 * @param alarmName
	 * @return
	 */
	public Alarm getAlarm(String category, String metricName,String alarmName);
	
	/**
	 * return alarm action config
	 * @param alarm 
	 * @param actionName
	 * @return
	 */
	public Action getAlarmAction(Alarm alarm,String actionName);
	
	/**
	 * return all alarm actions config
	 * @param alarm 
	 * @return
	 */
	public List<Action> getAlarmActions(Alarm alarm);
	
	/**
	 * return all alarm actions corresponding to state
	 * @param alarm 
	 * @param state
	 * @return
	 */
	public List<Action> getAlarmActionsByState(Alarm alarm,AlarmState state);
	
	/**
	 * update alarm state by alarm(category, metricName,alarmName)
	 * @param category
	 * @param metricName
	 * @param alarmName
	 * @param state
	 * @param stateUpdatedTimestamp
	 * @return
	 */
	public boolean updateAlarmState(String category, String metricName,String alarmName,AlarmState state,Date stateUpdatedTimestamp);
	
	/**
	 * get the last execute time & State of alarm
	 * @param category
	 * @param metricName
	 * @param alarmName
	 * @return
	 */
	public AlarmData getAlarmData(String category, String metricName,String alarmName);
	
	/**
	 * save alarm action time
	 * @param alarmData
	 */
	public void saveAlarmActionTime(AlarmData alarmData);
	
	/**
	 * save alarm state time
	 * @param alarmData
	 */
	public void saveAlarmStateTime(AlarmData alarmData);
	
	/**
	 * add alarm state history data
	 * @param category
	 * @param metricName
	 * @param alarmName
	 * @param state
	 * @param reason
	 * @param timestamp
	 * @param currData
	 */
	public void addAlarmStateHistory(String category, String metricName, String alarmName,String state,String reason,Date timestamp, String currData);
	
	/**
	 * add alarm action history data
	 * @param category
	 * @param metricName
	 * @param alarmName
	 * @param actionName
	 * @param actionType
	 * @param actionResult
	 * @param actionDesc
	 * @param timestamp
	 * @param currData
	 */
	public void addAlarmActionHistory(String category, String metricName, String alarmName,String actionName, String actionType,String actionResult,String actionDesc,Date timestamp, String currData);
	
	/**
	 * get all history alarm state data
	 * @param category
	 * @param metricName
	 * @param alarmName
	 * @param state
	 * @return
	 */
	public List<AlarmStateHistory> getAlarmStateAllHistory(String category, String metricName,String alarmName,String state);
	
	/**
	 * get all history alarm action data
	 * @param category
	 * @param metricName
	 * @param alarmName
	 * @param actionName
	 * @param actionType
	 * @return
	 */
	public List<AlarmActionHistory> getAlarmActionAllHistory(String category, String metricName,String alarmName,String actionName,String actionType);
}
