/*
 * Alarm action plug-in: getType gives the factory's lookup key, and execute runs the action.
 */
package kd.bos.ha.watch.action;

import kd.bos.ha.watch.alarm.Alarm;

/**
 * 告警动作，实现类在 META-INF/services/kd.bos.ha.watch.action.ActionSpi 中登记
 */
public interface ActionSpi {

    String getType();

    ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm);
}
