/*
 * Handles a PauseService watch action. It reads phone and mail settings from the action's JSON
 * config and, when they are set, sends SMS and email notices through SmsSpi and EmailSpi with a
 * localized reason prefix. It then pauses the local server through ServerManagerImpl.
 * Notifications run before the pause, and any exception thrown along the way yields an Error
 * result.
 */
package kd.bos.ha.watch.action.spi;

import java.io.IOException;

import kd.bos.ha.manager.ServerManager;
import kd.bos.ha.manager.ServerManagerImpl;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

public class PauseServiceSpi implements ActionSpi
{

    private static Log logger = LogFactory.getLog(PauseServiceSpi.class);

    @Override
    public String getType()
    {
        return "PauseService";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm)
    {
        PauseServiceSpiConfig spiConfig = null;

        try {
            // A null-or-empty or unparseable config ends the action here with Error, so nothing is
            // sent and the server is not paused.
            spiConfig = getSpiConfig(action.getName(),action.getConfig());
        } catch (Exception e)
        {
            logger.error(e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }

        try {
            String content = SpiUtil.GetAlarmMsgDesc(triggerData, alarm);
            logger.warn(String.format("[==HaWatch-PauseServiceSpi executed!==] Action: [%s], AlarmInfo:%s", action.getName(), content));
            // The same action is handed on, so SmsSpi and EmailSpi read their own settings from
            // this action's config JSON. Their return values are not inspected, so an Error result
            // from either still lets the pause go ahead, while a thrown exception skips it.
            if (StringUtils.isNotEmpty(spiConfig.getPhone()))
            {
                SmsSpi smsSpi = new SmsSpi();
                smsSpi.execute(action, triggerData, alarm, Resources.getString("PauseService，原因：", "PauseServiceSpi_0", "bos-ha"));
            }
            if (StringUtils.isNotEmpty(spiConfig.getMail()))
            {
                EmailSpi emailSpi = new EmailSpi();
                emailSpi.execute(action, triggerData, alarm, Resources.getString("触发StopService，原因：", "StopServiceSpi_0", "bos-ha"));
            }

            ServerManager serverManager = new ServerManagerImpl();
            // Success is returned with an empty message once pauseServer returns without throwing.
            serverManager.pauseServer();
            return ActionExecResult.WithResult(ActionResultEnum.Success, "");
        } catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            String msg = "Error exec PauseService spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }

    }


    private PauseServiceSpiConfig getSpiConfig(String actionName, String configJson){

        PauseServiceSpiConfig apiConfig = null;

        // An empty config is rejected with a localized message; parse errors are wrapped with the
        // action name and keep the IOException as cause.
        if (StringUtils.isEmpty(configJson))
        {
            throw new RuntimeException(Resources.getString("PauseServiceSpi-配置文件不能为空,action is ", "PauseServiceSpi_1", "bos-ha") + actionName);
        }

        try {
            apiConfig = JSONUtils.cast(configJson, PauseServiceSpiConfig.class, true);
        } catch (IOException e)
        {
            throw new RuntimeException("PauseServiceSpi-Error reading json from action config, action is " + actionName, e);
        }

        return apiConfig;
    }

}
