/*
 * Builds human-readable alarm messages for action SPIs. The preferred path picks a template by SPI
 * type from a JSON map and replaces brace placeholders with values computed from the trigger data
 * and alarm. If there is no template, or rendering fails, it falls back to a fixed localized
 * layout. The template map is loaded lazily from a system property or a bundled JSON file, and it
 * is reloaded whenever the template configuration key changes.
 */
package kd.bos.ha.watch.action.spi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.ha.watch.alarm.Unit;
import kd.bos.ha.watch.util.CommonUtil;
import kd.bos.ha.watch.util.SmsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

public class SpiUtil {

    private static Log logger = LogFactory.getLog(SpiUtil.class);

    public static final String BOS_HA = "bos-ha";

    private static final String CLUSTER_NAME = "{clusterName}";
    private static final String APP_NAME = "{appName}";
    private static final String CLIENT_IP = "{clientIp}";
    private static final String STATE ="{state}";
    private static final String ALARM_NAME = "{alarmName}";
    private static final String METRIC_NAME = "{metricName}";
    private static final String STATISTIC = "{statistic}";
    private static final String VALUE = "{value}";
    private static final String TIMESTAMP = "{timestamp}";
    private static final String HA_WATCH_TEMPLATE = "ha.watch.template";
    private static final String DEFAULT_KEY = "Default";
    /**
     * Volatile so that a map replaced by the change observer becomes visible to other threads;
     * readers take a whole map and never see a partly built one.
     */
    private static volatile Map<String,String> TEMPLATE_MAP;


    static {
        // Registers a reload when the class loads, so template edits take effect without a
        // restart.
        ConfigurationUtil.observeChange(HA_WATCH_TEMPLATE, (k, v) ->{
            initTemplateMap();
        });
    }
    /**
     * The system property takes precedence over the bundled AlarmMsgTemplate.json. Any failure,
     * such as a missing file or bad JSON, is logged and leaves an empty map, so lookups return
     * null and callers fall back to the fixed layout.
     */
    private static void initTemplateMap(){
        Map<String,String> templateMap = new HashMap<>(2);
        try {
            String templateJson = System.getProperty(HA_WATCH_TEMPLATE);
            //default use file
            if (StringUtils.isEmpty(templateJson)){
                try (InputStream inputStream = SmsUtil.class.getClassLoader().getResourceAsStream("AlarmMsgTemplate.json");
                     InputStreamReader isr = new InputStreamReader(inputStream);
                     BufferedReader br = new BufferedReader(isr)) {
                    // The line stream stays ordered, so joining keeps the file's line order even
                    // though the stream runs in parallel.
                    templateJson = br.lines().parallel().collect(Collectors.joining(System.lineSeparator()));
                }
            }
            if (StringUtils.isNotEmpty(templateJson)){
                templateMap = JSONUtils.cast(templateJson, Map.class);
            }
        } catch (Exception e) {
            logger.error("initTemplateMap error!",e);
        }
        TEMPLATE_MAP = templateMap;
    }
    /**
     * The state phrase is chosen in this order: a new state of ALARM gives the "alarm raised"
     * text, a change from ALARM to OK gives the "recovered" text, and any other change gives
     * "current state:" plus the state name. When isCrlf is set, the platform line separator goes
     * between fields; otherwise the fields run together on one line.
     */
    public static String GetAlarmMsgDesc(ActionTriggerData data, Alarm al, boolean isDescIncludeAlarmState,boolean isCrlf) {
        String alarmStateDesc = "";
        if (isDescIncludeAlarmState){
            if (data.getOldState() == AlarmState.ALARM && data.getNewState() == AlarmState.OK) {
                alarmStateDesc = Resources.getString("已恢复正常。","SpiUtil_0",BOS_HA);
            }
            if (data.getNewState() == AlarmState.ALARM) {
                alarmStateDesc = Resources.getString("发生告警[HA]。","SpiUtil_1",BOS_HA);
            }

            if( StringUtils.isEmpty(alarmStateDesc)){
                alarmStateDesc = Resources.getString("当前状态:","SpiUtil_2",BOS_HA) + data.getNewState() + "。";
            }
        }
        String crlf = isCrlf ? System.getProperty("line.separator") : "";
        String triggerDataDesc = SpiUtil.getValuesWithHumanDesc(data.getValues(), al.getUnit());
        String dimensionData = "";
        if (data.getDimensionMap() != null) {
            dimensionData = data.getDimensionMap().toString();
        }
        // Month-day and hour-minute only, with no year or seconds; for example, a timestamp on 5
        // March at 14:07 becomes "03-05 14:07".
        String timestamp = new SimpleDateFormat("MM-dd HH:mm").format(data.getTimestamp());
        String content = "[" + al.getName() + "] " + alarmStateDesc + crlf+
                Resources.getString("分类: ","SpiUtil_3",BOS_HA) + al.getCategory() + "，" + crlf +
                Resources.getString("指标: ","SpiUtil_4",BOS_HA) + al.getMetricName() + "。" + crlf +
                Resources.getString("维度: ","SpiUtil_5",BOS_HA) + dimensionData + "，" + crlf +
                String.format(Resources.getString("数据: [%s]","SpiUtil_6",BOS_HA),triggerDataDesc) + "，" + crlf +
                Resources.getString("阈值: ","SpiUtil_7",BOS_HA) +
                al.getStatistic().getDesc() + al.getComparisonOperator().getDesc() +
                al.getThreshold() + al.getUnit().getDesc() + "，" + crlf +
                Resources.getString("时间: ","SpiUtil_8",BOS_HA) + timestamp;

        return content;
    }

    /**
     * The SPI type picks the template, so "Sms" uses the "Sms" entry if it exists and the
     * "Default" entry otherwise.
     */
    public static String getAlarmMsgFromTemplate(ActionTriggerData data, Alarm al, String actionSpiType) {
        try {
            String alarmMsgTemplate = getAlarmMsgTemplate(actionSpiType);
            // An empty or missing template uses the fixed layout with the state phrase and line
            // breaks.
            if (StringUtils.isEmpty(alarmMsgTemplate)){
                return GetAlarmMsgDesc(data,al, true,true);
            }
            Map<String, String> alarmMsgMap = getAlarmMsgMap(data, al);
            for (Map.Entry<String, String> entry : alarmMsgMap.entrySet()) {
                String key = entry.getKey();
                if (alarmMsgTemplate.contains(key)){
                    // String.replace swaps every occurrence, so a placeholder may appear more than
                    // once. A null value, such as a null metric name, makes replace throw, and the
                    // catch below then switches to the fixed layout.
                    alarmMsgTemplate = alarmMsgTemplate.replace(key, alarmMsgMap.get(key));
                }
            }
            return alarmMsgTemplate;
        }catch (Exception e){
            logger.error("getAlarmMsgFromTemplate error!",e);
            return GetAlarmMsgDesc(data,al, true,true);
        }
    }

    /**
     * 告警参数Map,用于替换告警消息模板中的占位符
     * @param data 触发数据
     * @param al 告警对象
     * @return Map
     */
    private static Map<String,String> getAlarmMsgMap(ActionTriggerData data, Alarm al){
        Map<String,String> alarmMsgMap = new HashMap<>();

        Map<String, String> dimensionMap = data.getDimensionMap();
        // Pre-filled with empty strings so that a trigger without dimensions still clears these
        // placeholders instead of leaving "{clusterName}" in the text.
        alarmMsgMap.put(CLUSTER_NAME, "");
        alarmMsgMap.put(APP_NAME, "");
        alarmMsgMap.put(CLIENT_IP, "");
        if (dimensionMap != null) {
            alarmMsgMap.put(CLUSTER_NAME, dimensionMap.getOrDefault("clusterName", ""));
            alarmMsgMap.put(APP_NAME, dimensionMap.getOrDefault("appName", ""));
            alarmMsgMap.put(CLIENT_IP, dimensionMap.getOrDefault("clientIp", ""));
        }
        String alarmName = al.getName();
        alarmMsgMap.put(ALARM_NAME, alarmName);
        // The recovery case is tested first here, unlike GetAlarmMsgDesc; because it requires a
        // new state of OK, the two branches never overlap.
        if (data.getOldState() == AlarmState.ALARM && data.getNewState() == AlarmState.OK) {
            alarmMsgMap.put(STATE,String.format(Resources.getString("告警[%s]已恢复","SpiUtil_9",BOS_HA),alarmName));
        }else if (data.getNewState() == AlarmState.ALARM) {
            alarmMsgMap.put(STATE,String.format(Resources.getString("[%s]发生告警","SpiUtil_10",BOS_HA),alarmName));
        }else {
            alarmMsgMap.put(STATE, alarmName+data.getNewState().toString());
        }
        alarmMsgMap.put(METRIC_NAME, al.getMetricName());

        // One string made of statistic, operator, threshold and unit; for example, a statistic
        // "Avg", operator ">", threshold 80 and unit "%" give "Avg>80%".
        alarmMsgMap.put(STATISTIC, al.getStatistic().getDesc() + al.getComparisonOperator().getDesc() +
                al.getThreshold() + al.getUnit().getDesc());

        alarmMsgMap.put(VALUE,SpiUtil.getValuesWithHumanDesc(data.getValues(), al.getUnit()));

        alarmMsgMap.put(TIMESTAMP,new SimpleDateFormat("MM-dd HH:mm").format(data.getTimestamp()));
        return alarmMsgMap;
    }

    /**
     * Loads the map lazily on first use, before any config change has triggered a reload.
     */
    private static String getAlarmMsgTemplate(String actionSpiType){
        if (TEMPLATE_MAP == null){
            initTemplateMap();
        }
        return TEMPLATE_MAP.getOrDefault(actionSpiType,TEMPLATE_MAP.get(DEFAULT_KEY));
    }

    /**
     * Short form that includes the state phrase but no line breaks; StopServiceSpi uses it for its
     * log line.
     */
    public static String GetAlarmMsgDesc(ActionTriggerData data, Alarm al) {
       return GetAlarmMsgDesc(data,al, true,false);
    }

    /**
     * Formats each value with the alarm unit and joins them with commas and no spaces; an empty
     * array gives an empty string.
     */
    public static String getValuesWithHumanDesc(Number[] values, Unit unit) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<values.length; i++) {
            sb.append(CommonUtil.getSizeWithHumanDesc(values[i].doubleValue(), unit));
            if (i!=values.length-1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

}
