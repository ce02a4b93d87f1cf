/*
 * Runs a configured shell command as the "WXShell" alarm action and passes it a text built from
 * the trigger data and the alarm. execute first reads and checks the action's JSON config through
 * getShellConfig, which needs a non-empty ShellCmd that names an existing path. A config failure
 * returns an Error result before anything runs. Otherwise execute builds the message, runs the
 * command through SmsUtil.execShell, and returns Success with the output plus the message, or
 * Error with the exception text.
 */
package kd.bos.ha.watch.action.spi;

import java.io.File;
import java.io.IOException;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.util.SmsUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WXShellSpi implements ActionSpi {

    private static Logger logger = LoggerFactory.getLogger(WXShellSpi.class);

    @Override
    public String getType() {
        return "WXShell";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {

        logger.info("Prepare the task execute of wxMsg shell spi, action is : "+action.getName());
        String msg = "";
        ShellSpiConfig wxspiConfig = null;
        // Config errors are caught on their own, so the Error result carries only the exception
        // text, without the exec-error prefix used below.
        try {
            wxspiConfig = getShellConfig(action.getName(),action.getConfig());
        } catch (Exception e) {
            logger.error("WXShell:"+e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }
        try {

            // The message starts with "HaWatch" on its own line, using the platform line
            // separator, then the alarm description from SpiUtil.
            String msgContent = "HaWatch"+System.getProperty("line.separator") +
                    SpiUtil.GetAlarmMsgDesc(triggerData, alarm, true, true);
            logger.warn("[==HaWatch-WXShellSpi executed!==] Action: [" + action.getName()
                    + "], " + "AlarmInfo:" + msgContent);
            String execResult = SmsUtil.execShell(wxspiConfig.getShellCmd(), msgContent);

            // Output is kept to 500 characters; for example, a 620-character output keeps
            // characters 0 to 499.
            if (execResult.length() > 500) {
                execResult = execResult.substring(0, 500);
            }
            logger.info("exec wxmsg shell: "+wxspiConfig.getShellCmd()+", alarm is : "+action.getAlarmName());

            return ActionExecResult.WithResult(ActionResultEnum.Success, execResult + " | " + msgContent);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            msg = "Error exec wxmsg spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }
    }

    private ShellSpiConfig getShellConfig(String actionName, String configJson)
    {
        ShellSpiConfig apiConfig =null;
        // A null or empty config fails before any parsing.
        if(StringUtils.isEmpty(configJson)){
            throw new RuntimeException(Resources.getString("WXShellSpi-配置文件不能为空,action is ","WXShellSpi_0","bos-ha")+actionName);
        }
        try {
            apiConfig  = JSONUtils.cast(configJson, ShellSpiConfig.class, true);
        } catch (IOException e) {
            throw new RuntimeException("WXShellSpi-Error reading json from action config, action is "+actionName,e);
        }
        String shellCmd = apiConfig.getShellCmd();
        if( StringUtils.isEmpty(shellCmd) ){
            throw new RuntimeException("WXShellSpi-Error reading from action config -ShellCmd cannot be empty, action is "+actionName);
        }

        // Only existence is checked, and a relative path resolves against the process working
        // directory.
        File file = new File( shellCmd);
        if(!file.exists()){
            throw new RuntimeException("WXShellSpi not exists:"+shellCmd);
        }
        return apiConfig;
    }
}
