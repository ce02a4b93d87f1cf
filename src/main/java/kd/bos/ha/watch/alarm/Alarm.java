/*
 * Mutable bean for one alarm rule and its runtime status. It names the metric it watches (category
 * plus metricName), how samples are aggregated (a statistic over period seconds), and the
 * comparison against threshold in a given unit. It also holds the daily time window, the silent
 * period, and the actions to run, given either inline or by name reference. The state and
 * stateUpdatedTimestamp fields record the latest evaluation result.
 */
package kd.bos.ha.watch.alarm;

import java.util.Date;
import java.util.List;

import kd.bos.ha.watch.action.Action;

/**
 * 告警配置：period 秒为一个统计周期，连续 evaluationPeriods 个周期满足条件时改变状态；timeFm/timeTo 为 HH:mm，silentPeriod 为秒
 */
public class Alarm {

    private String name;
    private String category;
    private String metricName;
    /**
     * Together with evaluationPeriods this sets the look-back. For example, period 60 with
     * evaluationPeriods 3 means three consecutive 60-second windows, 180 seconds in all, must meet
     * the condition.
     */
    private int period;
    private int evaluationPeriods;
    private Statistic statistic;
    private ComparisonOperator comparisonOperator;
    /**
     * A primitive double, so a rule loaded without a threshold reads as 0.0.
     */
    private double threshold;
    private Unit unit;
    /**
     * Defaults to true, so a rule loaded without this field counts as enabled.
     */
    private boolean actionEnabled = true;
    /**
     * The default window of 00:00 to 23:59 covers the whole day. Both ends are kept as HH:mm text
     * and are not parsed or checked in this class.
     */
    private String timeFm = "00:00";
    private String timeTo = "23:59";
    /**
     * In seconds and 0 by default; a value of 300, for example, means five minutes.
     */
    private int silentPeriod;
    /**
     * actions holds full Action objects, while actionRefs holds names only. Both start as null
     * because neither list is initialized.
     */
    private List<Action> actions;
    private List<String> actionRefs;
    /**
     * Null until it is first set; stateUpdatedTimestamp is likewise null until set.
     */
    private AlarmState state;
    private Date stateUpdatedTimestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getEvaluationPeriods() {
        return evaluationPeriods;
    }

    public void setEvaluationPeriods(int evaluationPeriods) {
        this.evaluationPeriods = evaluationPeriods;
    }

    public Statistic getStatistic() {
        return statistic;
    }

    public void setStatistic(Statistic statistic) {
        this.statistic = statistic;
    }

    public ComparisonOperator getComparisonOperator() {
        return comparisonOperator;
    }

    public void setComparisonOperator(ComparisonOperator comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public boolean isActionEnabled() {
        return actionEnabled;
    }

    public void setActionEnabled(boolean actionEnabled) {
        this.actionEnabled = actionEnabled;
    }

    public String getTimeFm() {
        return timeFm;
    }

    public void setTimeFm(String timeFm) {
        this.timeFm = timeFm;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public int getSilentPeriod() {
        return silentPeriod;
    }

    public void setSilentPeriod(int silentPeriod) {
        this.silentPeriod = silentPeriod;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public List<String> getActionRefs() {
        return actionRefs;
    }

    public void setActionRefs(List<String> actionRefs) {
        this.actionRefs = actionRefs;
    }

    public AlarmState getState() {
        return state;
    }

    public void setState(AlarmState state) {
        this.state = state;
    }

    public Date getStateUpdatedTimestamp() {
        return stateUpdatedTimestamp;
    }

    public void setStateUpdatedTimestamp(Date stateUpdatedTimestamp) {
        this.stateUpdatedTimestamp = stateUpdatedTimestamp;
    }
}
