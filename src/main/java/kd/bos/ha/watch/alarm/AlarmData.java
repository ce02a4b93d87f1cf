/*
 * Holds the tracked state of one alarm, identified by a category, metric and alarm name. It stores
 * the alarm's current AlarmState, when that state last changed, when an action last ran, and the
 * latest data as text. GetCacheKey builds a lookup key from the same three names.
 */
package kd.bos.ha.watch.alarm;

import java.util.Date;

public class AlarmData {

    private String category;
    private String metricName;
    private String alarmName;
    private Date lastAlarmActionTime;
    private AlarmState alarmState;
    private Date lastAlarmStateTime;
    private String currData;

    /**
     * Leaves every field null, including alarmState, unlike the three-argument constructor.
     */
    public AlarmData(){
    }

    public AlarmData(String category,String metricName,String alarmName) {
        this.category = category;
        this.metricName = metricName;
        this.alarmName = alarmName;
        this.lastAlarmActionTime = null;
        // A new alarm starts as INSUFFICIENT_DATA, with no timestamps and empty data, until
        // something sets another state.
        this.alarmState = AlarmState.INSUFFICIENT_DATA;
        this.lastAlarmStateTime = null;
        this.currData = "";
    }

    public static String GetCacheKey(String category,String metricName,String alarmName)
    {
        // For example, ("c","m","a") gives "class kd.bos.ha.watch.alarm.AlarmData:c-m-a". The
        // parts are joined without escaping, so ("a-b","c","d") and ("a","b-c","d") yield the same
        // key.
        return AlarmData.class.toString()+":"+category+"-"+metricName+"-"+alarmName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public Date getLastAlarmActionTime() {
        return lastAlarmActionTime;
    }

    public void setLastAlarmActionTime(Date lastAlarmActionTime) {
        this.lastAlarmActionTime = lastAlarmActionTime;
    }

    public AlarmState getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(AlarmState alarmState) {
        this.alarmState = alarmState;
    }

    public void setLastAlarmStateTime(Date lastAlarmStateTime) {
        this.lastAlarmStateTime = lastAlarmStateTime;
    }

    public Date getLastAlarmStateTime() {
        return lastAlarmStateTime;
    }

    public String getCurrData() {
        return currData;
    }

    public void setCurrData(String currData) {
        this.currData = currData;
    }
}
