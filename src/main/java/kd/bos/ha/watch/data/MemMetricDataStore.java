/*
 * Keeps recent metric samples in memory and answers statistic queries over them, grouped into time
 * buckets. putData first asks the meta store, reached through WatchServer, whether any alarm is
 * configured for the sample's category and metric name, and drops the sample if not. Otherwise it
 * trims old samples from the front of that key's list, appends the new one and writes the list
 * back to a cache bounded in size and write age. Queries filter one key's samples by time, group
 * them into period-long buckets and reduce each bucket to one value chosen by the requested
 * statistic.
 */
package kd.bos.ha.watch.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.ha.watch.alarm.MetricData;
import kd.bos.ha.watch.alarm.Statistic;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.ha.watch.util.CommonConfig;
import kd.bos.ha.watch.util.CommonUtil;

public class MemMetricDataStore implements MetricDataStore {
	
	/**
	 * Keyed by category + "." + metric name and holding samples in arrival order. An entry expires
	 * MaxTime_MetricDataStore seconds after its last put, so a key that stops receiving data
	 * disappears with all its samples.
	 */
	private Cache<String, LinkedList<Datapoint>> metricDataList;
	
	public MemMetricDataStore() {
		metricDataList = CacheBuilder.newBuilder()
				  .maximumSize(CommonConfig.MaxItem_MetricDataStore)
				  .expireAfterWrite(CommonConfig.MaxTime_MetricDataStore, TimeUnit.SECONDS)
				  .build();
	}
	
	@Override
	public void putData(MetricData metricData) {
		if(!getAlarmEnabled(metricData.getCategory(),metricData.getMetricName()))
		{
			return;
		}
		String cacheKey=getCacheKey(metricData.getCategory(),metricData.getMetricName());
		LinkedList<Datapoint> datapoints = metricDataList.getIfPresent(cacheKey);
		if(datapoints==null)
		{
			datapoints= Lists.newLinkedList();
		}
		// Only the head of the list is trimmed, up to the first recent sample, so a sample
		// appended with an older timestamp than its predecessor stays until the samples ahead of
		// it are removed.
		cleanExpiredMetricData(datapoints);
		Datapoint datapoint=new Datapoint(metricData.getTimestamp(),metricData.getValue(),metricData.getDimensionValues());
		datapoints.add(datapoint);
		// The put is needed even when the list was already cached, because it restarts the entry's
		// expire-after-write timer; for a new key it inserts the list.
		metricDataList.put(cacheKey, datapoints);
	}
	
	@Override
	public void putDataBatch(MetricData[] metricDatas)
	{
		for(MetricData item:metricDatas)
		{
			putData(item);
		}
	}
	
	@Override
	public Datapoint[] getMetricData(GetMetricStatisticsRequest request) {
		return getMetricData(request.getCategory(),request.getMetricName(),
				request.getStatistics(),request.getPeriod(),
				request.getStartTime(),request.getEndTime());
	}
	
	@Override
	public Datapoint[] getAlarmData(GetAlarmStatisticsRequest request) {
		return getMetricData(request.getCategory(),request.getMetricName(),
				request.getStatistics(),request.getPeriod(),
				request.getStartTime(),request.getEndTime());
	}	

	private String getCacheKey(String category,String metricName)
	{
		return category+"."+metricName;
	}
	
	/**
	 * delete metricData before 10 minutes
	 * @param datapoints
	 */
	private void cleanExpiredMetricData(LinkedList<Datapoint> datapoints)
	{
		Iterator<Datapoint> itr=datapoints.iterator();
		while(itr.hasNext())
		{
			Datapoint item=itr.next();
			// The cutoff is recomputed for every item as the current time shifted back by
			// MaxTime_MetricDataStore through CommonUtil.dateAdd.
			Date expireDate=CommonUtil.dateAdd(new Date(),-CommonConfig.MaxTime_MetricDataStore);
			if(item.getTimestamp().before(expireDate))
			{
				itr.remove();
			}
			else
			{
				//stop at the first item that has not expired
				break;
			}
		}
	}
	
	/**
	 * check alarm enabled
	 * @param category
	 * @param metricName
	 * @return
	 */
	private boolean getAlarmEnabled(String category,String metricName)
	{
		return WatchServer.getInstance().getMetaStore().getAlarmEnabled(category,metricName);
	}
	
	/**
	 * get metric data
	 * @param category metric data category
	 * @param metricName metric name
	 * @param statistic function of MAX,MIN,AVG,SUM,COUNT
	 * @param period when one or more than one data will return a single value according to the period
	 * @param dateFm data recorded timestamp> startTimestamp
	 * @param dateTo data recorded timestamp<endTimestamp, no upper limit when null
	 * @return
	 */
	private Datapoint[] getMetricData(String category,String metricName,Statistic statistic,int period,Date dateFm,Date dateTo) {
		String cacheKey=getCacheKey(category,metricName);
		List<Datapoint> datapoints = metricDataList.getIfPresent(cacheKey);
		if(datapoints==null)
		{
			// Callers receive null rather than an empty array when the key has no cached list; a
			// key with samples but none in range yields an empty array.
			return null;
		}
		//min time period is 10 second
		int periodX = period<=10?10:period;
		// Both time bounds are exclusive and dateFm must be non-null. The bucket key is whole
		// seconds divided by periodX: with periodX 60, a sample at 125,000 ms gives 125 / 60 = 2,
		// and the bucket is stamped 2 * 1000 * 60 = 120,000 ms.
		Map<Long, DoubleSummaryStatistics> map=datapoints.stream()
				.filter(s->s.getTimestamp().after(dateFm) && (dateTo==null || s.getTimestamp().before(dateTo)))
				.collect(Collectors.groupingBy(p -> p.getTimestamp().getTime()/1000/periodX, 
						Collectors.summarizingDouble(Datapoint::getValues))
						);
		// groupingBy gives no ordering guarantee, so the returned array is not necessarily sorted
		// by bucket time.
		Datapoint[] retVal=new Datapoint[map.size()];
		int i=0;
		//map entries to Datapoint
		for (Map.Entry<Long, DoubleSummaryStatistics> entry : map.entrySet()) {
            Datapoint datapoint=new Datapoint();
            long timeStick=entry.getKey()*1000*periodX;
            datapoint.setTimestamp(new Date(timeStick));
            datapoint.setValues(getStatisticsValue(entry.getValue(),statistic));
            // Dimension values come from the first stored sample, even if that sample fell outside
            // the requested time range.
            if(datapoints.size()>0)
            {
            	//dimensionValues is same for the stream
                datapoint.setDimensionValues(datapoints.get(0).getDimensionValues());
            }
            retVal[i]=datapoint;
            i++;
        }
		return retVal;
	}
	
	/**
	 * Any statistic other than Sum, Max, Min or Count returns the bucket average.
	 */
	private Double getStatisticsValue(DoubleSummaryStatistics data,Statistic statistic) {
		switch(statistic)
		{
			case Sum:
				return data.getSum();
			case Max:
				return data.getMax();
			case Min:
				return data.getMin();
			case Count:
				return Double.valueOf(data.getCount());
			default:
				return data.getAverage();		
		}
	}

	
}
