/*
 * Holds alarm configuration read from the HA config factory together with per-alarm runtime data.
 * The constructor loads the alarm list once; reloadMetaData loads it again and hands the current
 * list to every registered listener. Lookups scan that list by category, metric name and alarm
 * name, and updateAlarmState changes the matching Alarm object in place. AlarmData objects live in
 * a cache that expires on inactivity and are stored only when the caller saves them. History
 * entries are written to the log only, and the history queries throw.
 */
package kd.bos.ha.watch.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.ha.config.HaConfigFactory;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmData;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.ha.watch.util.CommonConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ZKMetaStore implements MetaStore {
	private static Log logger = LogFactory.getLog(ZKMetaStore.class);
	/**
	 * A HashSet, so registering the same listener twice keeps one entry and notifies it once.
	 */
	private Set<MetaStoreListener> listenerList;
	private List<Alarm> alarmList;
	/**
	 * Entries expire MaxTime_AlarmState seconds after their last read or write, after which
	 * getAlarmData starts again from a fresh object.
	 */
	private Cache<String, AlarmData> alarmDataCache;
	
	public ZKMetaStore() {
		listenerList=new HashSet<>();
		alarmList=new ArrayList<Alarm>();
		alarmDataCache=CacheBuilder.newBuilder()
				  .expireAfterAccess(CommonConfig.MaxTime_AlarmState, TimeUnit.SECONDS)
				  .build();
		// Loading here lets getAlarmEnabled answer from the first metric received; no listeners
		// can be registered yet, so none are notified.
		loadMetaData();
	}
	
	@Override
	public void addListener(MetaStoreListener listener) {
		listenerList.add(listener);
	}

	@Override
	public void removeListener(MetaStoreListener listener) {
		listenerList.remove(listener);
	}
	
	@Override
	public void reloadMetaData()
	{
		// Listeners are notified even when the load returned null and the previous list was kept.
		loadMetaData();
		//notify listeners of the reloaded alarm list
		for (MetaStoreListener l : listenerList) {
			l.afterReloadAlarmList(alarmList);
        }
	}

	private void loadMetaData()
	{
		List<Alarm> alarms = HaConfigFactory.createHaConfig().getAlarmList();
		// A null result keeps the previous list, while an empty list replaces it and disables
		// every alarm.
		if(alarms != null) {
			alarmList = alarms;
		}
	}
	
	@Override
	public boolean getAlarmEnabled(String category,String metricName)
	{
		// True when at least one configured alarm matches; MemMetricDataStore uses this to decide
		// whether to store a sample at all.
		return alarmList.stream().filter(s->s.getCategory().equals(category) && s.getMetricName().equals(metricName)).count()>0;
	}
	
	@Override
	public List<Alarm> getAlarms()
	{
		return alarmList;
	}

	@Override
	public Alarm getAlarm(String category, String metricName,String alarmName)
	{
		// If several alarms share category, metric and name, the first in list order is returned.
		Optional<Alarm> alarm=alarmList.stream()
				.filter(s->s.getCategory().equals(category) && s.getMetricName().equals(metricName) && s.getName().equals(alarmName)).findFirst();
		if(alarm.isPresent()) {
			return alarm.get();
		}
		return null;
	}
	
	@Override
	public Action getAlarmAction(Alarm alarm,String actionName)
	{
		if(alarm==null || alarm.getActions()==null) {
			return null;
		}
		Optional<Action> action=alarm.getActions().stream().filter(s->s.getName().equals(actionName)).findFirst();
		if(action.isPresent()) {
			return action.get();
		}
		return null;
	}
	
	@Override
	public List<Action> getAlarmActions(Alarm alarm)
	{
		if(alarm==null || alarm.getActions()==null) {
			return null;
		}
		// The alarm's own action list is returned, so changes by callers affect the configuration
		// itself.
		return alarm.getActions();
	}
	
	@Override
	public List<Action> getAlarmActionsByState(Alarm alarm,AlarmState state)
	{
		List<Action> lstActions=getAlarmActions(alarm);
		if(lstActions!=null)
		{
			// System-default actions are kept whatever their state; the result is a new list,
			// leaving the alarm's list unchanged.
			lstActions=lstActions.stream().filter(s->s.getState()==state || s.isSysDefault()).collect(Collectors.toList());
		}
		return lstActions;
	}
	
	@Override
	public boolean updateAlarmState(String category, String metricName,String alarmName,AlarmState state,Date stateUpdatedTimestamp)
	{
		// Returns false without changing anything when no configured alarm matches the three
		// names.
		Alarm alarm=getAlarm(category, metricName, alarmName);
		if(alarm!=null)
		{
			alarm.setState(state);
			alarm.setStateUpdatedTimestamp(stateUpdatedTimestamp);			
			return true;
		}
		return false;
	}
	
	@Override
	public AlarmData getAlarmData(String category, String metricName,String alarmName)
	{
		String cacheKey=AlarmData.GetCacheKey(category, metricName, alarmName);
		AlarmData alarmData=alarmDataCache.getIfPresent(cacheKey);
		// A newly created object is not cached here; it persists only after saveAlarmActionTime or
		// saveAlarmStateTime.
		if(alarmData==null)
		{
			alarmData=new AlarmData(category, metricName, alarmName);
		}	
		return alarmData;
	}
	
	@Override
	public void saveAlarmActionTime(AlarmData alarmData)
	{
		putAlarmDataToCache(alarmData);
	}
	
	@Override
	public void saveAlarmStateTime(AlarmData alarmData)
	{
		putAlarmDataToCache(alarmData);
	}
	
	@Override
	public void addAlarmStateHistory(String category, String metricName, String alarmName,String state,String reason, Date timestamp, String currData)
	{
		//history is only written to the log
		logger.info("HaWatch--Add AlarmStateHistory-category:"+category+",metric:"+metricName+",alarmName:"+alarmName+",state:"+state+",currData:"+currData);
	}
	
	@Override
	public void addAlarmActionHistory(String category, String metricName, String alarmName,String actionName, String actionType,String actionResult,String actionDesc,Date timestamp, String currData)
	{
		//history is only written to the log
		logger.info("HaWatch--Add AlarmActionHistory-category:"+category+",metric:"+metricName+",alarmName:"+alarmName+",actionName:"+actionName+",actionType:"+actionType+",currData:"+currData+",actionDesc:"+actionDesc);
	}
	
	@Override
	public List<AlarmStateHistory> getAlarmStateAllHistory(String category, String metricName,String alarmName,String state)
	{
		// History is only logged, so there is nothing to read back.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public List<AlarmActionHistory> getAlarmActionAllHistory(String category, String metricName,String alarmName,String actionResult,String actionType)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * put AlarmData to AlarmDataCache
	 * @param alarmData
	 */
	private void putAlarmDataToCache(AlarmData alarmData)
	{
		// The key uses the same three fields as getAlarmData, so saving replaces any earlier
		// object for that alarm and resets its expiry.
		String cacheKey=AlarmData.GetCacheKey(alarmData.getCategory(), alarmData.getMetricName(), alarmData.getAlarmName());
		alarmDataCache.put(cacheKey, alarmData);
	}
}
