/*
 * Action provider of type "Ignore". It does nothing when triggered and reports an Ignore result
 * with an empty message, whatever the action, trigger data or alarm.
 */
package kd.bos.ha.watch.action.spi;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;

public class IgnoreSpi implements ActionSpi {

    @Override
    public String getType() {
        return "Ignore";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        return ActionExecResult.WithResult(ActionResultEnum.Ignore, "");
    }
}
