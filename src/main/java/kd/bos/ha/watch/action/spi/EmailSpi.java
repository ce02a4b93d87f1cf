/*
 * Sends an alarm notification email for a watch action. Mail server settings come from a
 * comma-separated key=value system property. They are parsed and validated into a static cache,
 * and re-read whenever the configuration layer reports a change to that key. Each run takes the
 * recipient from the action's JSON config, renders the alarm text through the shared template
 * helper, and sends it with the cached settings, turning any failure into an Error result.
 */
package kd.bos.ha.watch.action.spi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.util.EmailUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class EmailSpi implements ActionSpi {

    private final static String CONFIGKEY_Email = "ha.watch.EmailConfig";
    /**
     * Shared by all instances; it stays null until the first successful load and is replaced
     * wholesale on each refresh.
     */
    private static EmailConfig emailConfigCache;
    private static Log logger = LogFactory.getLog(EmailSpi.class);

    static {
        // Running this in a static block registers the listener once per class loading, before any
        // instance executes.
        initListener();
    }

    private static void initListener() {
        ConfigurationUtil.observeChange(CONFIGKEY_Email, (key, newValue) -> {
            // Rebuilds from the system property rather than from newValue, so the cache reflects
            // whatever the property holds when the callback runs.
            emailConfigCache = getEmailConfig();
        });
    }

    @Override
    public String getType() {
        return "Email";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        // Delegates with an empty remark, so the body is the template output alone.
        return execute(action, triggerData, alarm, "");
    }

    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm, String remark) {
        logger.info("Prepare the task execute of email spi, action is : " + action.getName());
        String msg = "";
        EmailConfig emailConfig = null;
        EmailSpiConfig spiConfig = null;
        try {
            // Server settings load before the recipient, so a server misconfiguration is reported
            // first; either failure returns Error with the exception text and logs no stack trace.
            emailConfig = getSpiConfig();
            spiConfig = getSpiConfig(action.getName(), action.getConfig());
        } catch (Exception e) {
            logger.error(e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }
        try {

            // The remark is prepended verbatim, so callers supply their own separator, such as a
            // reason prefix ending in a colon.
            String content = remark + SpiUtil.getAlarmMsgFromTemplate(triggerData, alarm, getType());
            logger.warn("[==HaWatch-EmailSpi executed!==] Action: [" + action.getName() + "], AlarmInfo:" + content);
            String subject = "HaWatch Alarm Message - [" + alarm.getName() + "] Action:" + action.getName();
            EmailUtil.sendMail(spiConfig.getMail(), subject, content, emailConfig);
            logger.info("HaWatch-Send email: " + spiConfig.getMail() + ", alarm is : " + action.getAlarmName());
            return ActionExecResult.WithResult(ActionResultEnum.Success, content);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            msg = "HaWatch-Error exec email spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }

    }


    private EmailSpiConfig getSpiConfig(String actionName, String configJson) {

        EmailSpiConfig spiConfig = null;
        // After this check, a parsed config that lacks a mail address is also rejected below, so
        // callers can rely on getMail() being non-empty.
        if (StringUtils.isEmpty(configJson)) {
            throw new RuntimeException("HaWatch-EmailSpi-EmailConfig cannot be empty,action is " + actionName);
        }
        try {
            spiConfig = JSONUtils.cast(configJson, EmailSpiConfig.class, true);
        } catch (IOException e) {
            throw new RuntimeException("HaWatch-EmailSpi-Error reading json from action config, action is " + actionName, e);
        }
        if (null == spiConfig || StringUtils.isEmpty(spiConfig.getMail())) {
            throw new RuntimeException("HaWatch-EmailSpi,Error reading from action config - email cannot be empty, action is " + actionName);
        }
        return spiConfig;
    }

    private EmailConfig getSpiConfig() {

        // A validation failure throws before the cache is set, leaving it null so the next call
        // retries the load.
        if (emailConfigCache != null) {
            return emailConfigCache;
        }

        EmailConfig emailConfig = getEmailConfig();
        emailConfigCache = emailConfig;
        return emailConfig;
    }

    private static EmailConfig getEmailConfig() {
        Map<String, String> map = null;
        // The system property holds comma-separated key=value pairs
        String providers = System.getProperty(CONFIGKEY_Email, "");
        if (StringUtils.isNotEmpty(providers)) {
            map = new HashMap<>(8);
            String[] splitArr = providers.split(",");
            for (String str : splitArr) {
                str = str.trim();
                // Splits only at the first '=', so a value may itself contain '='; "Password=ab=="
                // maps Password to "ab==". Entries without '=' are skipped.
                int firstIndex = str.indexOf("=");
                if (firstIndex < 0) {
                    continue;
                }
                map.put(str.substring(0, firstIndex).trim(), str.substring(firstIndex + 1, str.length()).trim());
            }
        }
        EmailConfig emailConfig = new EmailConfig();
        if (map != null) {
            emailConfig.setMailHost(map.get("MailHost"));
            emailConfig.setUseSSL(Boolean.parseBoolean(map.get("UseSSL")));
            // A missing or non-numeric Port makes parseInt throw NumberFormatException, which
            // execute reports as an Error result.
            emailConfig.setPort(Integer.parseInt(map.get("Port")));
            String timeout = map.get("Timeout");
            // Timeout is optional and left unset when absent or empty.
            if (StringUtils.isNotEmpty(timeout)) {
                emailConfig.setTimeout(Integer.parseInt(timeout));
            }
            emailConfig.setSender(map.get("Sender"));
            emailConfig.setUserName(map.get("UserName"));
            String encryptStr = map.get("Password");
            // The property holds the password in encoded form; it is decoded through the platform
            // encrypter before being stored.
            String password = EncrypterFactory.getEncrypter().decode(encryptStr);
            emailConfig.setPassword(password);
        }
        // UseSSL is not checked here, since parseBoolean turns a missing value into false.
        if (StringUtils.isEmpty(emailConfig.getMailHost()) ||
                emailConfig.getPort().intValue() == 0 ||
                StringUtils.isEmpty(emailConfig.getSender()) ||
                StringUtils.isEmpty(emailConfig.getUserName()) ||
                StringUtils.isEmpty(emailConfig.getPassword())) {
            throw new RuntimeException("HaWatch-EmailSpi-Error reading from action config, " +
                    "MailHost/Sender/UserName/Password/Port/UseSSL cannot be empty");
        }
        return emailConfig;
    }
}
