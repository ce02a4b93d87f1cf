/*
 * Sends an SMS by posting a URL-encoded form to the API in a SmsApiConfig and fails on any non-200
 * reply. It can also run an external script with up to three arguments and return its combined
 * output. The SMS request uses timeouts from the config, or defaults when they are unset. It goes
 * through an HTTP proxy when the system properties name a host and a numeric port.
 */
package kd.bos.ha.watch.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.api.Probe;
import kd.bos.ha.watch.action.spi.SmsApiConfig;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class SmsUtil {

	private static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
	private static final int DEFAULT_READ_TIMEOUT = 5000;

	public static void sendSmsMessage(String phone, String message, AlarmState alarmState, SmsApiConfig smsConfig)
			throws IOException {

		// An empty phone, or one shorter than 11 characters, is skipped silently: no request is
		// made and no error is raised.
		if (StringUtils.isEmpty(phone) || phone.length() < 11)
			return;

		// A zero or negative timeout in the config falls back to a default, so a connect timeout
		// of 0 becomes 3000 and a socket timeout of -1 becomes 5000.
		int connectTimeout = smsConfig.getConnectTimeout() <= 0 ? DEFAULT_CONNECTION_TIMEOUT
				: smsConfig.getConnectTimeout();
		int socketTimeout = smsConfig.getSocketTimeout() <= 0 ? DEFAULT_READ_TIMEOUT : smsConfig.getSocketTimeout();


		String smsApiUrl = smsConfig.getApiUrl();

		String clientID = smsConfig.getClientID();

		String clientSecret = smsConfig.getClientSecret();

		String smsCode = smsConfig.getSmsCode();

		String signature = smsConfig.getSignature();
		String countryCode = smsConfig.getCountryCode();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("client_id", clientID);
		params.put("client_secret", clientSecret);
		params.put("phone", phone);
		params.put("smscode", smsCode);
		params.put("content", message);

		params.put("signature", signature);
		params.put("country_code", countryCode);


		String encoding = "UTF-8";
		CloseableHttpClient client = HttpClients.createDefault();
		HttpPost post = new HttpPost(smsApiUrl);
		// The connect timeout also limits how long the client waits to obtain a connection.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectTimeout).setSocketTimeout(socketTimeout).build();
		post.setConfig(requestConfig);

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(10);
		// A null config value is sent as an empty string rather than left out. The cast assumes
		// every value put above is a String. HashMap iteration means the order of form fields is
		// not fixed.
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String name = entry.getKey();
			String value = (String) entry.getValue();
			if (value == null) {
				value = "";
			}
			BasicNameValuePair pair = new BasicNameValuePair(name, value);
			parameters.add(pair);
		}
		UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(parameters, encoding);
		post.setEntity(encodedFormEntity);

		// Route through an HTTP proxy when one is configured in the system properties
		String host = System.getProperty("cq.http.proxyHost");
		// The proxy is used only when the host is non-empty and the port is numeric; otherwise the
		// request goes direct. Copying the request config keeps the timeouts set above.
		if (StringUtils.isNotEmpty(host)) {
			String portString = System.getProperty("cq.http.proxyPort");
			if (StringUtils.isNumericString(portString)) {
				HttpHost proxy = new HttpHost(host, Integer.parseInt(portString), "http");
				RequestConfig defaultRequestConfig = RequestConfig.copy(requestConfig).setProxy(proxy).build();
				post.setConfig(defaultRequestConfig);
			}
		}
		Probe.touch("http");

		// The client is closed in the finally block whether execute returns 200, returns another
		// status (which raises a RuntimeException with the localized message and the response
		// text), or throws.
		try {
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new RuntimeException(Resources.getString("发送短信返回错误", "SmsUtil_0", "bos-ha") + "：" + response.toString());
			}
		} finally {
			client.close();
		}

	}

	/**
	 * Passes empty strings for the second and third arguments, so the script still receives three
	 * arguments.
	 */
	public static String execShell(String scriptPath, String para1) {
		return execShell(scriptPath, para1, "", "");
	}

	public static String execShell(String scriptPath, String para1, String para2, String para3) {
		try {
			// Stderr is merged into stdout so one read captures both. Output is read to the end
			// before waitFor, so the process cannot stall on a full pipe. The exit code is not
			// checked.
			Process process = new ProcessBuilder(scriptPath, para1, para2, para3).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			process.waitFor();
			return output;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the interruption, so callers can still
			// see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
