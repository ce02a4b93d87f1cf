/*
 * Action provider of type "MonitorRecord". It saves each triggered alarm as a database record with
 * this host's local IP, the alarm and metric names, the new state and the rendered template
 * message, and returns that message as the Success text. Any exception while gathering the values
 * or saving them is logged and turned into an Error result.
 */
package kd.bos.ha.watch.action.spi;

import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.NetAddressUtils;

public class MonitorRecordSpi implements ActionSpi {

    private static Log logger = LogFactory.getLog(MonitorRecordSpi.class);

    @Override
    public String getType() {
        return "MonitorRecord";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        try {
            String ip = NetAddressUtils.getLocalIpAddress();
            String alarmName = alarm.getName();
            String metricName = alarm.getMetricName();
            // The state's toString() is what gets stored, and a null new state throws here and
            // ends in the catch as an Error result.
            String state = triggerData.getNewState().toString();
            String alarmMsg = SpiUtil.getAlarmMsgFromTemplate(triggerData, alarm, getType());
            AlarmRecordDbHelper.saveAlarmRecord(ip, alarmName, metricName, state, alarmMsg);
            return ActionExecResult.WithResult(ActionResultEnum.Success, alarmMsg);
        } catch (Exception e) {
            logger.error("MonitorRecordSpi execute error：", e);
            return ActionExecResult.WithResult(ActionResultEnum.Error, "HaWatch-Error exec MonitorRecord spi:" + e.getMessage());
        }
    }

}
