package kd.bos.ha.watch.action;

/**
 * Outcome of running one action: a result value from ActionResultEnum and a free-text description,
 * both filled only by WithResult because there are no setters.
 */
public class ActionExecResult {

    private ActionResultEnum actionResult;
    private String actionDesc;

    public static ActionExecResult WithResult(ActionResultEnum actionResult, String actionDesc) {
        ActionExecResult result = new ActionExecResult();
        result.actionResult = actionResult;
        result.actionDesc = actionDesc;
        return result;
    }

    public ActionResultEnum getActionResult() {
        return actionResult;
    }

    public String getActionDesc() {
        return actionDesc;
    }
}
