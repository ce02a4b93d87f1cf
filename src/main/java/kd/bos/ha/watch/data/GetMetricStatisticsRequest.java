/*
 * Query parameters for metric statistics: the series (category and metricName), the aggregate to
 * compute, the period length, and the time range from startTime to endTime.
 */
package kd.bos.ha.watch.data;

import java.util.Date;

import kd.bos.ha.watch.alarm.Statistic;

public class GetMetricStatisticsRequest {

    private String category;
    private String metricName;
    /**
     * The field is named statistics but holds a single Statistic value, the same type as Alarm's
     * statistic field.
     */
    private Statistic statistics;
    private int period;
    /**
     * startTime and endTime are stored as given, with no check that start comes before end. The
     * getters return the same mutable Date objects.
     */
    private Date startTime;
    private Date endTime;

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

    public Statistic getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistic statistics) {
        this.statistics = statistics;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
