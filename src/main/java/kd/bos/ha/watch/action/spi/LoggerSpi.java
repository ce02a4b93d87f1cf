/*
 * Action provider of type "Logger". It renders the alarm message through the shared template
 * helper, writes it to the info log and returns it as the Success message.
 */
package kd.bos.ha.watch.action.spi;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LoggerSpi implements ActionSpi {

    private static Log logger = LogFactory.getLog(LoggerSpi.class);

    @Override
    public String getType() {
        return "Logger";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        String content = SpiUtil.getAlarmMsgFromTemplate(triggerData, alarm, getType());
        // There is no catch here, so an exception from the template helper or the logger reaches
        // the caller instead of becoming an Error result.
        logger.info("kd.bos.ha.watch.action.spi.LoggerSpi:" + content);
        return ActionExecResult.WithResult(ActionResultEnum.Success, content);
    }
}
