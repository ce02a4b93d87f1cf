/*
 * Shared date and time format patterns, plus size and time limits for metric data and alarm state.
 */
package kd.bos.ha.watch.util;

public class CommonConfig {

	public final static String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
	public final static String simpleDateFormatPattern = "MM-dd HH:mm";
	public final static String timeFormatPattern = "HH:mm";

	public final static int MaxTime_MetricDataStore = 600;
	/**
	 * Derived from the value above: 600 / 3 gives 200.
	 */
	public final static int MaxItem_MetricDataStore = MaxTime_MetricDataStore / 3;
	public final static int MaxTime_AlarmState = 3600;

}
