package kd.bos.ha.watch.data;

import kd.bos.ha.watch.alarm.MetricData;

public interface MetricDataStore {
	/**
	 * save metric data
	 * @param metricData
	 */
	public void putData(MetricData metricData);
	/**
	 * save a batch metric data
	 * @param metricDatas
	 */
	public void putDataBatch(MetricData[] metricDatas);
	
	/**
	 * get metric data
	 * @param request
	 * @return
	 */
	public Datapoint[] getMetricData(GetMetricStatisticsRequest request);
	
	/**
	 * get alarm data
	 * @param request
	 * @return
	 */
	public Datapoint[] getAlarmData(GetAlarmStatisticsRequest request);
	
}
