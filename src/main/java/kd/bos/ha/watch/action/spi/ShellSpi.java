/*
 * Action provider of type "Shell" that runs a configured script when an alarm fires. execute loads
 * and checks the JSON config through getShellConfig and builds a text description of the alarm. It
 * optionally sends SMS and email notices, then hands the script path, that description and JSON
 * forms of the alarm and trigger data to SmsUtil.execShell. The script output, cut to 500
 * characters, is returned together with the description as a Success result, and config or run
 * failures become Error results.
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

public class ShellSpi implements ActionSpi {

    private static Logger logger = LoggerFactory.getLogger(ShellSpi.class);

    @Override
    public String getType() {
        return "Shell";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        logger.info("Prepare the task execute of shell spi, action is : " + action.getName());
        String msg = "";
        // A bad config returns early with the raw exception message, so no notice goes out and no
        // script runs.
        ShellSpiConfig spiConfig =null;
        try {
            spiConfig = getShellConfig(action.getName(),action.getConfig());
        } catch (Exception e) {
            logger.error("Shell:" + e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }
        try {

            // This header line plus the description is passed to the script runner and also ends
            // the result text.
            String msgContent = "HaWatch" + System.getProperty("line.separator")
                    + SpiUtil.GetAlarmMsgDesc(triggerData, alarm, true,true);
            logger.warn(String.format("[==HaWatch-ShellSpi executed!==] Action: [%s], AlarmInfo:%s", action.getName(), msgContent));

            if (StringUtils.isNotEmpty(spiConfig.getPhone()))
            {
                SmsSpi smsSpi = new SmsSpi();
                smsSpi.execute(action, triggerData, alarm, Resources.getString("PauseService，原因：", "ShellSpi_0", "bos-ha"));
            }
            if (StringUtils.isNotEmpty(spiConfig.getMail()))
            {
                EmailSpi emailSpi = new EmailSpi();
                emailSpi.execute(action, triggerData, alarm, Resources.getString("触发StopService，原因：", "StopServiceSpi_0", "bos-ha"));
            }

            String alarmJson = JSONUtils.toString(alarm);
            String triggerDataJson = JSONUtils.toString(triggerData);
            // If execShell returned null, length() below would throw and the catch would report it
            // as an Error.
            String execResult = SmsUtil.execShell(spiConfig.getShellCmd(), msgContent,alarmJson,triggerDataJson);
            // Keep only the first 500 characters of the shell output
            if (execResult.length() > 500) {
                execResult = execResult.substring(0, 500);
            }
            logger.info("exec shell: " + spiConfig.getShellCmd() + ", alarm is : " + action.getAlarmName());
            // For example, 800 characters of output keep their first 500, so the result text is
            // those 500 characters, then " | ", then the description.
            return ActionExecResult.WithResult(ActionResultEnum.Success, execResult + " | " + msgContent);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            msg = "Error exec shell spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }


    }

    /**
     * Checks run in order: the config is present, the JSON parses, ShellCmd is non-empty, and a
     * file exists at that path, with relative paths resolved against the working directory. Each
     * failure throws a RuntimeException naming the action or the path.
     */
    private ShellSpiConfig getShellConfig(String actionName, String configJson) {
        ShellSpiConfig apiConfig = null;
        if (StringUtils.isEmpty(configJson)) {
            throw new RuntimeException(Resources.getString("ShellSpi-配置文件不能为空,action is ", "ShellSpi_1", "bos-ha") + actionName);
        }
        try {
            apiConfig = JSONUtils.cast(configJson, ShellSpiConfig.class, true);
        } catch (IOException e) {
            throw new RuntimeException("ShellSpi-Error reading json from action config, action is " + actionName, e);
        }

        String shellCmd = apiConfig.getShellCmd();
        if (StringUtils.isEmpty(shellCmd)) {
            throw new RuntimeException("ShellSpi-Error reading from action config -ShellCmd cannot be empty, action is " + actionName);
        }
        File file = new File(shellCmd);
        if (!file.exists()) {
            throw new RuntimeException("Shell not exists:" + shellCmd);
        }
        return apiConfig;
    }
}
