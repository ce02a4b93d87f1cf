/*
 * Runs periodic alarm evaluation on one background thread: each alarm gets a worker holding a
 * sliding window of its last evaluationPeriods values, and each loop every due worker queries the
 * metric data store from just after its last data point. When the window is full and every frame
 * has the same state, the state is saved to the metadata store and the alarm's actions may run,
 * subject to the enabled flag, a time-of-day range and a silent period. Workers are rebuilt
 * whenever the metadata store reloads its alarm list, keeping an ALARM state across the rebuild.
 * start launches the thread; stop only sets a flag that the thread checks between loops.
 */
package kd.bos.ha.watch.server.monitor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.OperationContextCreator;
import kd.bos.ha.config.HaConfigFactory;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.action.spi.SpiUtil;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmData;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.ha.watch.alarm.ComparisonOperator;
import kd.bos.ha.watch.alarm.Unit;
import kd.bos.ha.watch.data.Datapoint;
import kd.bos.ha.watch.data.GetAlarmStatisticsRequest;
import kd.bos.ha.watch.data.MetaStoreListener;
import kd.bos.ha.watch.server.Monitor;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.ha.watch.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AlarmMonitor implements Monitor<AlarmMonitorItem> {

    private static Log logger = LogFactory.getLog(AlarmMonitor.class);

    private WatchServer server;

    /**
     * Starts true so the first start() call launches the thread; stop() just flips it back.
     */
    private volatile boolean isStop = true;

    /**
     * The run loop exits when this no longer points at the running thread, so after a quick
     * stop()/start() pair the old thread ends and only the new one keeps looping.
     */
    private volatile Thread monitorThread;

    /**
     * Keyed by the monitor item, so removal and replacement depend on AlarmMonitorItem's equals
     * and hashCode; a concurrent map lets the monitor thread iterate while a reload clears and
     * refills it.
     */
    private ConcurrentHashMap<AlarmMonitorItem, ActionMonitorWorker> workers = new ConcurrentHashMap<>();

    public AlarmMonitor(WatchServer server) {
        this.server = server;
        // Loads the current alarms first, then registers the listener so later reloads rebuild the
        // workers.
        loadAlarmsData();
        init();
    }

    private void init() {
        server.getMetaStore().addListener(new MetaStoreListener() {

            @Override
            public void afterReloadAlarmList(List<Alarm> alarm) {
                reloadAllMonitorItem();
            }

        });
    }

    private void loadAlarmsData() {
        List<Alarm> alarms = server.getMetaStore().getAlarms();
        for (Alarm alarm : alarms) {
            AlarmMonitorItem item = new AlarmMonitorItem();
            item.setAlarm(alarm);
            addMonitorItem(item);
        }
    }

    @Override
    public void addMonitorItem(AlarmMonitorItem item) {
        initMonitorItem(item);
    }

    private void initMonitorItem(AlarmMonitorItem item) {
        ActionMonitorWorker worker = new ActionMonitorWorker(item);
        workers.put(item, worker);
    }

    @Override
    public void removeMonitorItem(AlarmMonitorItem item) {
        workers.remove(item);
    }

    @Override
    public void removeAllMonitorItem() {
        workers.clear();
    }

    @Override
    public void reloadAllMonitorItem() {
        Set<AlarmMonitorItem> newAlarmMonitorItems = new HashSet<AlarmMonitorItem>(10);
        // This is a live view of the map's keys, so it must be read before removeAllMonitorItem
        // clears the map, or the ALARM carry-over below would find nothing.
        Set<AlarmMonitorItem> oldAlarmMonitorItems = workers.keySet();

        List<Alarm> alarms = server.getMetaStore().getAlarms();
        for (Alarm alarm : alarms) {
            AlarmMonitorItem item = new AlarmMonitorItem();
            item.setAlarm(alarm);
            for (AlarmMonitorItem oldAlarmMonitorItem : oldAlarmMonitorItems) {
                // Copies an ALARM state onto the reloaded alarm because the new worker's Window
                // takes its starting state from the alarm; a later return to OK is then seen as
                // ALARM to OK and can still trigger actions.
                if (oldAlarmMonitorItem.equals(item) && AlarmState.ALARM == oldAlarmMonitorItem.getAlarm().getState()) {
                    item.getAlarm().setState(AlarmState.ALARM);
                }
            }
            newAlarmMonitorItems.add(item);
        }

        // Old workers and their windows are discarded, so each reloaded alarm starts with an empty
        // window and queries again from evaluationPeriods periods back.
        removeAllMonitorItem();

        for (AlarmMonitorItem item : newAlarmMonitorItems) {
            addMonitorItem(item);
        }

    }

    @Override
    public boolean isStarted() {
        return !isStop;
    }

    @Override
    public void start() {
        if (!isStop) return;
        isStop = false;
        monitorThread = new Thread(new Runnable() {

            @Override
            public void run() {
                OperationContextCreator.getOrCreateForBos();
                logger.info("HaWatch: start AlarmMonitor thread ...");
                // Besides the flag, checks that this thread is still the current monitor thread,
                // so a replaced thread stops after its current loop.
                while (!isStop && monitorThread == Thread.currentThread()) {
                    loop();
                }
                logger.info("HaWatch: exit AlarmMonitor thread ...");
            }
        }, "ActionMonitor");
        monitorThread.start();
    }

    @Override
    public void stop() {
        isStop = true;
    }

    private void loop() {
        try {
            // The interval in seconds and the enable flag are read from the config on every loop,
            // so changes take effect on the next pass; while disabled the thread keeps sleeping
            // but evaluates nothing.
            Thread.sleep(HaConfigFactory.createHaConfig().getInterval() * 1000);
            if (!HaConfigFactory.createHaConfig().isEnable()) return;
            CommonUtil.DebugLog("====HaWatch.AlarmMonitor-loop====");
        } catch (InterruptedException e) {
            logger.error("HaWatch: InterruptedException ", e);
        }
        for (ActionMonitorWorker worker : workers.values()) {
            try {
                // Each worker's exception is caught separately, so one failing alarm does not stop
                // the others from being evaluated.
                worker.work();
            } catch (Exception t) {
                logger.error("HaWatch: ActionMonitorWorker.worker exception", t);
            }
        }
    }

    private class ActionMonitorWorker {
        private AlarmMonitorItem item;

        private Window window;

        ActionMonitorWorker(AlarmMonitorItem item) {
            this.item = item;
            init();
        }

        public final void init() {
            // Window size is the alarm's evaluationPeriods, the number of equal consecutive frames
            // needed before a state is applied.
            window = new Window(item.getAlarm(), item.getAlarm().getEvaluationPeriods());
        }

        public void work() {
            // Skips the query until one period has passed since the last data point taken in.
            if (!window.shouldQueryNow()) return;
            Alarm alarm = item.getAlarm();
            Date from = null;
            // First query reaches back over the whole window: with period 60 and evaluationPeriods
            // 3, from is now minus 180 seconds; later queries start one period after the last
            // point, so a last point at T gives from T+60s.
            if (window.lastDataPointDate == null) {
                from = new Date();
                long ts = from.getTime();
                ts -= alarm.getPeriod() * alarm.getEvaluationPeriods() * 1000;
                from.setTime(ts);
            } else {
                long ts = window.lastDataPointDate.getTime();
                ts += alarm.getPeriod() * 1000;
                from = new Date(ts);
            }

            GetAlarmStatisticsRequest request = new GetAlarmStatisticsRequest();
            request.setCategory(alarm.getCategory());
            request.setMetricName(alarm.getMetricName());
            request.setAlarmName(alarm.getName());
            request.setPeriod(alarm.getPeriod());
            request.setStatistics(alarm.getStatistic());
            request.setStartTime(from);
            request.setAlarm(alarm);

            Datapoint[] response = server.getMetricDataStore().getAlarmData(request);
            boolean hasData = false;
            Date returnTimestamp = null;
            if (response != null && response.length > 0) {
                Datapoint[] points = response;
                if (points != null && points.length > 0) {
                    hasData = true;
                    for (int i = 0; i < points.length; i++) {
                        // Every point goes into the single GroupFrame created from the first
                        // point's dimension map, whatever that point's own dimension values are.
                        window.addFrame(points[i].getDimensionValues(), points[i].getTimestamp(), points[i].getValues());
                        // The last element's timestamp becomes lastDataPointDate, which sets both
                        // the next query start and the next due time.
                        returnTimestamp = points[i].getTimestamp();
                    }
                }
                // On an empty or null response nothing changes, and because the due time has
                // already passed the same query repeats on the next loop.
                if (hasData) {
                    window.setLastDataPointDate(returnTimestamp);
                    checkAlarmState();
                }
            }
        }

        private void checkAlarmState() {
            if (window.groupFrame == null) return;
            GroupFrame groupFrame = window.groupFrame;
            AlarmState newState = groupFrame.allSameState();
            // A null result means the window is not yet full or its frames disagree, so the stored
            // state is left alone.
            if (newState == null) return;
            AlarmState oldState = groupFrame.state;
            groupFrame.state = newState;
            // Runs even when the state is unchanged; triggerAction decides whether a repeat may
            // act again, using the silent period.
            changeAlarmState(groupFrame, oldState, newState);
            // Saves the state on every evaluation that yields one, so the stored timestamp tracks
            // the latest evaluation, not only the latest change.
            setLastAlarmStateTimeSum();
        }

        private void changeAlarmState(GroupFrame groupFrame, AlarmState oldState, AlarmState newState) {
            Alarm alarm = item.getAlarm();
            Date timestamp = new Date();
            triggerAction(groupFrame, alarm, oldState, newState, timestamp);
        }

        private void triggerAction(GroupFrame groupFrame, Alarm alarm, AlarmState oldState, AlarmState newState, Date timestamp) {
            if (!alarm.isActionEnabled()) {
                return;
            }
            // only ALARM can trigger not 'OK'
            if (oldState != AlarmState.ALARM && newState == AlarmState.OK) {
                return;
            }

            Date now = new Date();
            // Compares HH:mm strings as text: with a range of 08:00 to 18:00, 12:30 passes and
            // 19:05 fails; a range whose start is later than its end matches no time.
            String time = new SimpleDateFormat("HH:mm").format(now);
            if (alarm.getTimeFm().compareTo(time) <= 0 && time.compareTo(alarm.getTimeTo()) <= 0) {

                // check alarm & action silent period (record by alarm&ds info)
                AlarmData lastAlarmData = server.getMetaStore().getAlarmData(alarm.getCategory(), alarm.getMetricName(), alarm.getName());
                if (!checkLastAlarmActionTimeByDimension(lastAlarmData, oldState, newState, alarm.getSilentPeriod())) {
                    return;
                }
                // An INSUFFICIENT_DATA result acts only if a state time has already been stored
                // for this alarm.
                if (newState == AlarmState.INSUFFICIENT_DATA && lastAlarmData.getLastAlarmStateTime() == null) {
                    return;
                }

                List<Action> actions = getActions(alarm, newState);
                if (actions != null && !actions.isEmpty()) {
                    ActionTriggerData actionTriggerData = new ActionTriggerData();
                    actionTriggerData.setOldState(oldState);
                    actionTriggerData.setNewState(newState);
                    actionTriggerData.setTimestamp(timestamp);
                    actionTriggerData.setValues(groupFrame.getValues());
                    actionTriggerData.setDimensionMap(groupFrame.groupKeyValue);
                    String currDataDesc = SpiUtil.getValuesWithHumanDesc(groupFrame.getValues(), alarm.getUnit());

                    // The alarm history entry is written once per trigger, before any action runs,
                    // and only when at least one action is configured for the new state.
                    String msg = SpiUtil.GetAlarmMsgDesc(actionTriggerData, alarm);
                    recordAlarmHistory(alarm, newState, msg, currDataDesc);

                    for (Action action : actions) {
                        try {
                            ActionSpi actionSpi = server.getActionSpiFactory().get(action.getActionType());
                            // Action types with no registered SPI are skipped without a history
                            // entry.
                            if (actionSpi == null) {
                                continue;
                            }
                            if (checkActionSpiBySysData(actionSpi) == false) {
                                continue;
                            }

                            ActionExecResult result = actionSpi.execute(action, actionTriggerData, alarm);
                            recordActionHistory(action, result, currDataDesc);
                        } catch (Throwable e) {
                            logger.error(
                                    "AlarmMonitor excute action error,action = " + action.getActionType()
                                    , e);
                        }
                    }

                    // record the action time for the silent period check
                    setLastAlarmActionTimeByDimension(lastAlarmData);
                }
            }
        }

        /**
         * Returns true for every SPI, so no action is filtered out here.
         */
        private boolean checkActionSpiBySysData(ActionSpi actionSpi) {
            return true;
        }

        private void recordActionHistory(Action action, ActionExecResult actionExecResult, String currData) {
            // Failures to write the action history are logged and swallowed, so the action loop
            // continues.
            try {
                Date timestamp = new Date();
                server.getMetaStore().addAlarmActionHistory(action.getCategory(), action.getMetricName(), action.getAlarmName(), action.getName(),
                        action.getActionType(), actionExecResult.getActionResult().toString(), actionExecResult.getActionDesc(), timestamp,currData);
            } catch (Exception e) {
                logger.error("record action history failed.", e);
            }
        }

        /**
         * Only a repeat of the same state is held back: with a last action at T and silentPeriod
         * 300, a same-state trigger at T+120s returns false and one at T+300s returns true, while
         * a state change always returns true.
         */
        private boolean checkLastAlarmActionTimeByDimension(AlarmData alarmData, AlarmState oldState, AlarmState newState, int silentPeriod) {
            if (alarmData.getLastAlarmActionTime() == null) {
                return true;
            }
            Date now = new Date();
            Date nextActionDate = alarmData.getLastAlarmActionTime();
            Calendar c = Calendar.getInstance();
            c.setTime(nextActionDate);
            c.add(Calendar.SECOND, silentPeriod);
            nextActionDate = c.getTime();

            if (oldState == newState) {
                // silent (oldState == newState and silentPeriod not expired)
                if (now.compareTo(nextActionDate) < 0) {
                    return false;
                }
            }

            return true;
        }

        private void setLastAlarmActionTimeByDimension(AlarmData alarmData) {
            try {
                alarmData.setLastAlarmActionTime(new Date());
                server.getMetaStore().saveAlarmActionTime(alarmData);
            }catch (Exception e) {
                logger.error("save LastAlarmActionTime failed.", e);
            }
        }
        private void setLastAlarmStateTimeByDimension(AlarmData alarmData, AlarmState alarmState, GroupFrame groupFrame, Unit unit) {
            try {
                alarmData.setAlarmState(alarmState);
                alarmData.setLastAlarmStateTime(new Date());
                String triggerDataDesc = SpiUtil.getValuesWithHumanDesc(groupFrame.getValues(), unit);
                alarmData.setCurrData(triggerDataDesc);
                server.getMetaStore().saveAlarmStateTime(alarmData);
            }catch (Exception e) {
                logger.error("save LastAlarmActionTime failed.", e);
            }
        }

        private void setLastAlarmStateTimeSum() {
            // Falls back to INSUFFICIENT_DATA when no data has ever formed a group.
            AlarmState alarmState = AlarmState.INSUFFICIENT_DATA;
            GroupFrame gf = window.groupFrame;
            if (gf != null) {
                alarmState = gf.state;
            }
            Alarm alarm = item.getAlarm();
            Date timestamp = new Date();
            server.getMetaStore().updateAlarmState(alarm.getCategory(), alarm.getMetricName(), alarm.getName(), alarmState, timestamp);
            // Updating the in-memory alarm too is what reloadAllMonitorItem reads when it carries
            // an ALARM state over to the rebuilt worker.
            alarm.setState(alarmState);
            alarm.setStateUpdatedTimestamp(timestamp);
        }

        private void recordAlarmHistory(Alarm alarm, AlarmState newState, String msg, String currData) {
            // Errors are logged and swallowed so that the actions still run after a failed history
            // write.
            try {
                Date timestamp = new Date();
                server.getMetaStore().addAlarmStateHistory(alarm.getCategory(), alarm.getMetricName(), alarm.getName(),
                         newState.toString(), msg, timestamp,currData);
            } catch (Exception e) {
                logger.error("recordAlarmHistory failed.", e);
            }
        }

        private List<Action> getActions(Alarm alarm, AlarmState newState) {
            return server.getMetaStore().getAlarmActionsByState(alarm, newState);
        }

    }

    /**
     * One evaluated value; state is INSUFFICIENT_DATA for a null value, otherwise ALARM or OK from
     * the threshold comparison.
     */
    private static class Frame {

        private AlarmState state;
        private Double value;
    }

    /**
     * Holds at most size frames, oldest first, plus the state last applied for the group and the
     * dimension map that is passed to actions.
     */
    private static class GroupFrame {

        private Map<String, String> groupKeyValue;
        private Alarm alarm;
        private LinkedList<Frame> frameList;
        private AlarmState state;
        private int size = 0;

        GroupFrame(Alarm alarm, int size, AlarmState state, Map<String, String> groupKeyValue) {
            frameList = new LinkedList<Frame>();
            this.state = state;
            this.size = size;
            this.alarm = alarm;
            this.groupKeyValue = groupKeyValue == null ? new HashMap<>() : groupKeyValue;
        }

        public void addFrame(Date timestamp, Double value) {
            // Drops the oldest frame once the window is full, so with size 3 a fourth value pushes
            // out the first.
            if (frameList.size() == size) {
                frameList.remove(0);
            }
            Frame frame = new Frame();
            frame.value = value;
            frameList.add(frame);
            if (value == null) {
                frame.state = AlarmState.INSUFFICIENT_DATA;
            } else if (ComparisonOperator.eval(alarm.getComparisonOperator(), value, alarm.getThreshold(), alarm.getUnit())) {
                frame.state = AlarmState.ALARM;
            } else {
                frame.state = AlarmState.OK;
            }

        }

        public Frame lastFrame() {
            if (frameList != null && frameList.size() > 0) {
                return frameList.getLast();
            }
            return null;
        }

        public AlarmState allSameState() {
            // Gives no verdict until size frames exist; with size 3, [ALARM, ALARM, OK] yields
            // null and [OK, OK, OK] yields OK.
            if (frameList.size() < size) {
                return null;
            }
            AlarmState state = frameList.get(0).state;
            for (int i = 1; i < frameList.size(); i++) {
                if (frameList.get(i).state != state) {
                    return null;
                }
            }

            return state;
        }

        /**
         * Values come out oldest first, in the same order as the frames.
         */
        public Double[] getValues() {
            Double[] values = new Double[frameList.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = frameList.get(i).value;
            }

            return values;
        }
    }

    private static class Window {

        private Alarm alarm;
        private int size;
        /**
         * Used only as the starting state of the GroupFrame, defaulting to INSUFFICIENT_DATA when
         * the alarm has no state.
         */
        private AlarmState state;

        private GroupFrame groupFrame = null;

        private Date lastDataPointDate = null;
        private Date nextDataPointDate = null;

        public Window(Alarm alarm, int size) {
            this.alarm = alarm;
            this.size = size;
            this.state = alarm.getState();
            if (this.state == null) {
                this.state = AlarmState.INSUFFICIENT_DATA;
            }
        }

        public void addFrame(Map<String, String> groupKeyValue, Date timestamp, Double value) {
            // The group is created lazily from the first point's dimension map and is kept for the
            // life of the worker.
            if (groupFrame == null) {
                groupFrame = new GroupFrame(alarm, size, state, groupKeyValue);
            }
            groupFrame.addFrame(timestamp, value);
        }

        /**
         * Next due time is this point plus one period, e.g. a point at T with period 60 makes the
         * next query due after T+60s.
         */
        public void setLastDataPointDate(Date date) {

            lastDataPointDate = date;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.SECOND, alarm.getPeriod());
            nextDataPointDate = cal.getTime();
        }

        public boolean shouldQueryNow() {
            // With no data point yet the window is always due, so a new worker queries on its
            // first loop.
            if (nextDataPointDate == null) return true;
            return nextDataPointDate.getTime() < System.currentTimeMillis();
        }
    }
}
