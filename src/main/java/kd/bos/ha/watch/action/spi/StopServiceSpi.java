/*
 * Handles a StopService alarm action by shutting down the JVM. It first starts a watchdog thread
 * that exits the process after about a minute, so shutdown happens even if the rest stalls. It
 * then reads the action config and, if a phone or mail is set, sends an SMS or email through
 * SmsSpi and EmailSpi with a StopService reason prefix. After a one-second pause it calls
 * System.exit(0).
 */
package kd.bos.ha.watch.action.spi;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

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

/**
 * stopService 动作接口实现类
 */
public class StopServiceSpi implements ActionSpi {

    private static Log logger = LogFactory.getLog(StopServiceSpi.class);

    @Override
    public String getType() {
        return "StopService";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        // Started before the config is read, so the process exits after the delay even when config
        // parsing fails and an Error result is returned.
        Thread asyncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 1,000,000,000 ns × 60 × 1 is 60 seconds.
                LockSupport.parkNanos(1000000000L*60*1);
                logger.warn("HaWatch-StopServiceSpi async execute System.exit(0)");
                LockSupport.parkNanos(1000000000L); // 1s 确保异步生成的日志及消息
                System.exit(0);
            }
        }, "ActionMonitor-AsyncStopService");
        asyncThread.start();

        StopServiceSpiConfig spiConfig = null;
        // 读取配置
        try {
            spiConfig = getSpiConfig(action.getName(),action.getConfig());
        } catch (Exception e) {
            logger.error(e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }

        try {
            String content = SpiUtil.GetAlarmMsgDesc(triggerData, alarm);

            logger.warn("[==HaWatch-StopServiceSpi executed!==] Action: [" + action.getName()
                    + "], AlarmInfo:" + content);
            try {
                // SmsSpi parses the same action config again as its own config, so the SMS is only
                // sent if that parse also yields a phone.
                if (StringUtils.isNotEmpty(spiConfig.getPhone())){
                    // 发送短信
                    SmsSpi smsSpi = new SmsSpi();
                    smsSpi.execute(action,triggerData,alarm,Resources.getString("触发StopService，原因：","StopServiceSpi_0",SpiUtil.BOS_HA));
                }

                if (StringUtils.isNotEmpty(spiConfig.getMail())){
                    // 发送邮件
                    EmailSpi emailSpi = new EmailSpi();
                    emailSpi.execute(action,triggerData,alarm,Resources.getString("触发StopService，原因：","StopServiceSpi_0",SpiUtil.BOS_HA));
                }
            }catch (Throwable t){
                logger.error(t);
            }

            // stop service
            logger.warn("HaWatch-StopServiceSpi execute System.exit(0)");
            // The one-second pause gives asynchronous logging and messages time to go out before
            // the JVM stops.
            LockSupport.parkNanos(1000000000L); // 1s 确保异步生成的日志及消息
            System.exit(0);

            return ActionExecResult.WithResult(ActionResultEnum.Success, "");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String msg = "Error exec StopService spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }
    }

    /**
     * Only checks that the JSON is non-empty and parses; phone and mail may both be empty, in
     * which case execute sends nothing and only exits.
     */
    private StopServiceSpiConfig getSpiConfig(String actionName, String configJson) {
        StopServiceSpiConfig apiConfig = null;
        if (StringUtils.isEmpty(configJson)) {
            throw new RuntimeException(Resources.getString("StopServiceSpi-配置文件不能为空,action is ","StopServiceSpi_1",SpiUtil.BOS_HA) + actionName);
        }
        try {
            apiConfig = JSONUtils.cast(configJson, StopServiceSpiConfig.class, true);
        } catch (IOException e) {
            throw new RuntimeException("StopServiceSpi-Error reading json from action config, action is " + actionName, e);
        }
        return apiConfig;
    }
}
