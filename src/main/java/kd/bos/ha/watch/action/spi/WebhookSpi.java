/*
 * Posts an alarm message to a chat webhook. The message is rendered from a template by SpiUtil,
 * and the webhook's kind and encoded URL come from the action's JSON config. execute parses and
 * checks the config, decodes the URL, and picks one of three senders by a case-insensitive match
 * on the type. Each sender builds its own JSON body, posts it, and throws when the reply does not
 * signal success. execute catches every exception and turns it into an Error result, so callers
 * never see a throw.
 */
package kd.bos.ha.watch.action.spi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDException;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 发送钉钉/企业微信/云之家自定义webhook
 */
public class WebhookSpi implements ActionSpi {
	
	public static final String CONTENT = "content";
	public static final String TEXT = "text";
	public static final String ERRCODE = "errcode";
	public static final String ZERO_STR = "0";
	private static final String YZJ_TYPE = "yzj";
	private static final String QYWX_TYPE = "qywx";
	private static final String DD_TYPE = "dd";
	public static final String MSGTYPE = "msgtype";

	private static Log logger = LogFactory.getLog(WebhookSpi.class);
	
	@Override
	public String getType() {
		return "Webhook";
	}

	@Override
	public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {

		try {
			// Throws a RuntimeException when the config is empty, is not valid JSON, or lacks a
			// type or URL; the catch below turns this into an Error result.
			WebhookActionConfig wac = getWebhookActionConfig(action.getName(), action.getConfig());
			String content = SpiUtil.getAlarmMsgFromTemplate(triggerData, alarm, getType());
			String webHookType = wac.getType();
			// The stored URL is encoded, so it must be decoded before any sender uses it.
			String webhookUrl = EncrypterFactory.getEncrypter().decode(wac.getUrl());
			if (YZJ_TYPE.equalsIgnoreCase(webHookType)) {
				sendMsgByYzj(webhookUrl, content);
			} else if (QYWX_TYPE.equalsIgnoreCase(webHookType)) {
				sendMsgByQywx(webhookUrl, content);
			} else if (DD_TYPE.equalsIgnoreCase(webHookType)) {
				sendMsgByDd(webhookUrl, content);
			} else {
				throw new KDException("unsupported webhookType " + webHookType + ",only supported yzj/qywx!");
			}
			// On success the result carries the rendered message text, not the webhook reply.
			return ActionExecResult.WithResult(ActionResultEnum.Success,content);
		}catch (Exception e){
			logger.error("MonitorRecordSpi execute error：",e);
			return ActionExecResult.WithResult(ActionResultEnum.Error,
					"HaWatch-Error exec MonitorRecord spi:" + e.getMessage());
		}
	}

	private void sendMsgByDd(String webHookUrl, String content) throws IOException {
		JSONObject textObject = new JSONObject();
		textObject.put(CONTENT, content);
		JSONObject atObject = new JSONObject();
		// isAtAll set to true asks the dd webhook to mention every member of the group.
		atObject.put("isAtAll", true);
		Map<String, Object> body = new HashMap<String, Object>(16);
		body.put(MSGTYPE, TEXT);
		body.put(TEXT, textObject);
		body.put("at", atObject);
		// postAppJson takes the map body directly, while the other two senders serialize it to a
		// string first.
		String postJson = HttpClientUtils.postAppJson(webHookUrl, new HashMap<>(0), body);
		Map responseMap = JSONUtils.cast(postJson, Map.class);
		// String.valueOf lets a numeric 0 and a string "0" both pass, while a missing errcode
		// becomes "null" and counts as a failure.
		if (!ZERO_STR.equals(String.valueOf(responseMap.get(ERRCODE)))) {
			throw new KDException("SendMsg by dd webhook error!" + postJson);
		}
	}

	private void sendMsgByQywx(String webHookUrl, String content) throws IOException {
		JSONObject object = new JSONObject();
		object.put(CONTENT, content);
		JSONArray mobileArray = new JSONArray();
		// Puts "@all" in the mentioned-mobile list, which targets the whole group rather than
		// listed numbers.
		mobileArray.add("@all");
		object.put("mentioned_mobile_list", mobileArray);
		Map<String, Object> body = new HashMap<String, Object>(16);
		body.put(MSGTYPE, TEXT);
		body.put(TEXT, object);
		String postJson = HttpClientUtils.postjson(webHookUrl, new HashMap<>(0), JSONUtils.toString(body));
		Map responseMap = JSONUtils.cast(postJson, Map.class);
		if (!ZERO_STR.equals(String.valueOf(responseMap.get(ERRCODE)))) {
			throw new KDException("SendMsg by qywx webhook error!" + postJson);
		}
	}

	private void sendMsgByYzj(String webHookUrl, String content) throws IOException {
		Map<String, Object> body = new HashMap<String, Object>(1);
		// This body has no separate mention field, so "@All" is appended to the message text
		// itself.
		body.put(CONTENT, content + "@All");
		String postJson = HttpClientUtils.postjson(webHookUrl, new HashMap<>(0), JSONUtils.toString(body));
		Map responseMap = JSONUtils.cast(postJson, Map.class);
		// This webhook's reply signals success with a "success" field; String.valueOf accepts
		// either boolean true or the string "true".
		if (!"true".equals(String.valueOf(responseMap.get("success")))) {
			throw new KDException("SendMsg by yzj webhook error!" + postJson);
		}
	}
	
	private WebhookActionConfig getWebhookActionConfig(String actionName, String configJson) {
		WebhookActionConfig webhookActionConfig = null;
		if (StringUtils.isEmpty(configJson)) {
			throw new RuntimeException("HaWatch-WebhookSpi-config cannot be empty,action is " + actionName);
		}
		try {
			webhookActionConfig = JSONUtils.cast(configJson, WebhookActionConfig.class, true);
		} catch (IOException e) {
			throw new RuntimeException(
					"HaWatch-WebhookSpi-Error reading json from action config, action is " + actionName, e);
		}
		// Both type and URL are required, and an empty string is rejected the same as a missing
		// value.
		if (StringUtils.isEmpty(webhookActionConfig.getType()) || StringUtils.isEmpty(webhookActionConfig.getUrl())) {
			throw new RuntimeException(
					"HaWatch-WebhookSpi-Error reading from action config - webhookType/webhookUrl name cannot be empty, action is "
							+ actionName);
		}
		return webhookActionConfig;
	}
}
