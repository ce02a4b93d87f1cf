/*
 * Turns an alarm trigger into an SMS. Each call parses the action's JSON config to get the phone,
 * renders the message through SpiUtil's template logic, and sends it. If a system property names
 * an extension class, that class sends the message; otherwise SmsUtil sends it with gateway
 * settings. Those settings are loaded once, from a classpath properties file and a system
 * property, and cached in a static field. All failures are logged and returned as an Error result
 * rather than thrown.
 */
package kd.bos.ha.watch.action.spi;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.util.SmsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * SMS短信动作接口实现类
 */
public class SmsSpi implements ActionSpi{

    public static final String KD_SMS_CLIENT_PWD = "kd.sms.clientPwd";

    /**
     * System property with inline gateway settings written as comma-separated key=value pairs, for
     * example "kd.sms.apiUrl=u, kd.sms.clientID=c"; its entries override keys of the same name
     * from the properties file.
     */
    private static final String CONFIGKEY_SMSAPI = "ha.watch.SmsConfig";

    public static final String KD_SMS_API_URL = "kd.sms.apiUrl";

    public static final String KD_SMS_CLIENT_ID = "kd.sms.clientID";

    /**
     * Keys that must have non-empty values once any gateway setting exists, or getSmsApiConfig
     * throws.
     */
    public final static String[] CHECK_KEYS = new String[]{
            KD_SMS_API_URL, KD_SMS_CLIENT_ID, KD_SMS_CLIENT_PWD
    };

    private static Log logger = LogFactory.getLog(SmsSpi.class);

    /**
     * Static, so every SmsSpi instance shares it, including the ones StopServiceSpi creates; it is
     * set only after a non-empty settings map passes validation.
     */
    private static SmsApiConfig smsApiConfigCache;

    /**
     * System property holding the fully qualified class name of an optional SmsSenderSpi that
     * replaces the built-in SmsUtil sending.
     */
    private static final String EXT_SMS_SENDER = "ha.watch.SmsSenderSpi.ext";

    @Override
    public String getType() {
        return "Sms";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData data, Alarm alarm) {
        // Sends with an empty prefix; StopServiceSpi calls the four-argument form to put its
        // reason text before the alarm message.
        return execute(action,data,alarm,"");
    }

    /**
     * A config error returns early without a stack trace. Everything after that, including
     * gateway-settings validation and sender instantiation, falls into the second catch and comes
     * back as an Error result with a prefixed message.
     */
    public ActionExecResult execute(Action action, ActionTriggerData data, Alarm alarm,String prefixContent) {
        logger.info("Prepare the task execute of sms spi, action is : " + action.getName());
        String msg = "";
        SmsSpiConfig spiConfig = null;
        // 读取配置
        try {
            spiConfig = getSmsConfig(action.getName(),action.getConfig());
        } catch (Exception e) {
            logger.error(e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }

        try {
            SmsApiConfig smsApiConfig = getSmsApiConfig();

            // The prefix is prepended verbatim, so callers add their own separator text.
            String content = prefixContent + SpiUtil.getAlarmMsgFromTemplate(data,alarm,this.getType());

            logger.warn("[==HaWatch-SmsSpi executed!==] Action: [" + action.getName()
                    + "], AlarmInfo:" + content);
            // The extension class is looked up and instantiated again on every call; it is not
            // cached like the gateway settings.
            SmsSenderSpi smsSenderSpi = getSmsSenderSpi();
            if (smsSenderSpi == null){
                // Only this built-in path uses the alarm state and gateway settings; the extension
                // sender receives just the phone and the text.
                SmsUtil.sendSmsMessage(spiConfig.getPhone(), content, alarm.getState(), smsApiConfig);
            }else {
                smsSenderSpi.sendMessage(spiConfig.getPhone(),content);
            }
            logger.info("HaWatch-send sms, alarm is : " + action.getAlarmName());
            // A successful result carries the exact text that was sent.
            return ActionExecResult.WithResult(ActionResultEnum.Success, content);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            msg = "HaWatch-Error exec sms spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }

    }

    /**
     * Requires a non-empty JSON string that parses to a config with a non-empty phone; each
     * failure becomes a RuntimeException naming the action.
     */
    private SmsSpiConfig getSmsConfig(String actionName, String configJson) {
        SmsSpiConfig apiConfig = null;
        if (StringUtils.isEmpty(configJson)) {
            throw new RuntimeException("HaWatch-SmsSpi-config cannot be empty,action is " + actionName);
        }
        try {
            apiConfig = JSONUtils.cast(configJson, SmsSpiConfig.class, true);
        } catch (IOException e) {
            throw new RuntimeException("HaWatch-SmsSpi-Error reading json from action config, action is " + actionName, e);
        }
        if (StringUtils.isEmpty(apiConfig.getPhone())) {
            throw new RuntimeException("HaWatch-SmsSpi-Error reading from action config - phone name cannot be empty, action is " + actionName);
        }
        return apiConfig;
    }

    /**
     * Builds the gateway settings on first use. File entries go in first and system-property
     * entries overwrite them. Required keys are checked, then optional fields and timeouts are set
     * and the password is decoded. If both sources are empty the method returns null, and because
     * null is not cached, the next call tries to load again.
     */
    private SmsApiConfig getSmsApiConfig() {
        if (smsApiConfigCache != null){
            return smsApiConfigCache;
        }
        Map<String,String> map = new HashMap<>(8);
        InputStream inputStream = null;
        try {
            Properties prop = new Properties();
            // If the resource is missing the stream is null, so load fails; the exception is only
            // logged, and the system-property entries below still apply.
            inputStream = this.getClass().getClassLoader().getResourceAsStream("SmsApiConfig.properties");
            prop.load(inputStream);
            Iterator<String> it = prop.stringPropertyNames().iterator();
            while(it.hasNext()){
                String key = it.next();
                map.put(key, prop.getProperty(key));
            }
        }catch(Exception ex){
            logger.error("HaWatch-Error when load config from SmsApiConfig.properties: " + ex.getMessage());
        }finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("HaWatch-Error when load config from SmsApiConfig.properties: " + e.getMessage());
                }
            }
        }

        String providers = System.getProperty(CONFIGKEY_SMSAPI, "");
        if(StringUtils.isNotEmpty(providers)){
            String[] splitArr = providers.split(",");
            for(String str : splitArr){
                str = str.trim();
                // Splits at the first '=' only, so a value may itself contain '='; items without
                // '=' are skipped.
                int firstIndex = str.indexOf("=");
                if (firstIndex < 0) {
                    continue;
                }
                map.put(str.substring(0, firstIndex).trim(), str.substring(firstIndex+1).trim());
            }
        }
        if(!map.isEmpty()){
            // 配置参数检查
            for (String key : CHECK_KEYS){
                // An empty value fails just like an absent key.
                if (StringUtils.isEmpty(map.get(key))){
                    throw new RuntimeException("the SmsApiConfig of " + key + " can not be null!");
                }
            }
            SmsApiConfig smsApiConfig = new SmsApiConfig();
            smsApiConfig.setApiUrl(map.get(KD_SMS_API_URL));
            smsApiConfig.setClientID(map.get(KD_SMS_CLIENT_ID));
            smsApiConfig.setSmsCode(map.get("kd.sms.smsCode"));
            smsApiConfig.setSmsCodeAlarm(map.get("kd.sms.smsCodeAlarm"));
            smsApiConfig.setSmsCodeOK(map.get("kd.sms.smsCodeOK"));
            smsApiConfig.setCountryCode(map.get("kd.sms.countryCode"));
            smsApiConfig.setSignature(map.get("kd.sms.signature"));
            // Both timeouts share one try, so an unparsable or missing connect timeout also leaves
            // the socket timeout unset; the settings are still built and cached.
            try {
                smsApiConfig.setConnectTimeout(Integer.parseInt(map.get("kd.sms.connectTimeout")));
                smsApiConfig.setSocketTimeout(Integer.parseInt(map.get("kd.sms.socketTimeout")));
            }catch (Exception ex){
                logger.error("HaWatch-Error when load config from SmsApiConfig.properties(timeout): " + ex.getMessage());
            }

            String encryptStr = map.get(KD_SMS_CLIENT_PWD);
            // The stored password is kept in encoded form and decoded through the platform
            // encrypter before it goes into the settings.
            String secret = EncrypterFactory.getEncrypter().decode(encryptStr);
            smsApiConfig.setClientSecret(secret);

            smsApiConfigCache = smsApiConfig;

            return smsApiConfig;
        }

        return null;
    }

    /**
     * Returns null when the property is unset. Otherwise it needs a public no-arg constructor, and
     * any load or cast failure is logged and rethrown, which execute reports as an Error result.
     */
    private SmsSenderSpi getSmsSenderSpi(){
        String className = System.getProperty(EXT_SMS_SENDER);
        if(!StringUtils.isEmpty(className)){
            try {
                return (SmsSenderSpi) Class.forName(className).newInstance();
            }catch (Exception t){
                String msg = "init class " + className + " error:";
                logger.error(msg,t);
                throw new RuntimeException(msg,t);
            }
        }
        return null;
    }
}
