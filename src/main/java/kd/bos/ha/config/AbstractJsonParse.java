/*
 * Parses alarm and action definitions from JSON into Alarm objects and resolves each alarm's named
 * action references against a separate action list. Each referenced action is copied through a
 * JSON round trip and appended to that alarm's own actions. Every action is then stamped with its
 * alarm's name, category and metric name. At class load it also caches whether the alarm config
 * utilities report being initialized, and a setter can replace that cached value.
 */
package kd.bos.ha.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.alarm.config.AlarmConfigUtils;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class AbstractJsonParse {

    private static Log logger = LogFactory.getLog(AbstractJsonParse.class);
    /**
     * Computed once during class initialization and changed afterwards only through
     * setMCInitialized.
     */
    private static boolean isMCInitialized = getInitialized();

    public static boolean isMCInitialized() {
        return isMCInitialized;
    }

    public static void setMCInitialized(boolean mcInitialized) {
        isMCInitialized = mcInitialized;
    }

    /**
     * Any exception from the check is logged and counted as not initialized.
     */
    protected static boolean getInitialized() {
        try {
            return AlarmConfigUtils.isInitialized();
        } catch (Exception e) {
            logger.error(e);
        }
        return false;
    }

    public static List<Alarm> jsonToAlarmList(String alarmListJson, String actionListJson) throws IOException {
        List<Action> lstActionRef = null;
        if (!StringUtils.isEmpty(actionListJson)) {
            lstActionRef = (List<Action>) JSONUtils.cast(actionListJson, true,
                List.class, new Class<?>[] {Action.class});
        }
        // Replacing slientPeriod in the raw text before parsing lets configs with either spelling
        // fill the silentPeriod field.
        String newAlarmJson = getCompatibleAlarmList(alarmListJson);
        List<Alarm> lstAlarms = (List<Alarm>) JSONUtils.cast(newAlarmJson, true,
            List.class, new Class<?>[] {Alarm.class});

        for (Alarm alarm : lstAlarms) {
            if (alarm.getActions() == null) {
                alarm.setActions(new ArrayList<Action>());
            }
            if (alarm.getActionRefs() != null) {
                for (String actionRefName : alarm.getActionRefs()) {
                    // References are matched by action type, and the first matching action in the
                    // list is used; with no action list, every reference fails and throws.
                    Action action = getActionRefByActionType(lstActionRef, actionRefName);
                    if (action == null) {
                        throw new RuntimeException("Cannot found action:" + actionRefName + " in actionlist");
                    } else {
                        // Serializing and parsing again gives each alarm its own Action instance,
                        // so the stamping below does not overwrite a template that several alarms
                        // reference.
                        alarm.getActions().add(JSONUtils.cast(JSONUtils.toString(action), Action.class));
                    }
                }
            }

            // Covers inline actions and resolved references alike.
            for (Action action : alarm.getActions()) {
                action.setAlarmName(alarm.getName());
                action.setCategory(alarm.getCategory());
                action.setMetricName(alarm.getMetricName());
            }
        }

        return lstAlarms;
    }

    //兼容旧配置中的拼写错误
    private static String getCompatibleAlarmList(String json) {
        return json.replace("slientPeriod", "silentPeriod");
    }


    private static Action getActionRefByActionType(List<Action> lstActionRef, String actionType) {
        if (lstActionRef == null || lstActionRef.size() == 0) return null;
        for (Action action : lstActionRef) {
            if (actionType.equals(action.getActionType())) {
                return action;
            }
        }
        return null;
    }
}
