/*
 * Serves the health-check HTTP endpoint and reports its result through small HTML bodies and
 * status codes. handle0 prepares the thread's request context, answers a getServiceAppId lookup at
 * once, and otherwise passes the parsed query parameters to innerHandle. innerHandle either probes
 * the apps named by appId (200 or 502) or reports this instance's paused or responsive state (200
 * or 421). The context reference current on entry is set back when handle0 ends.
 */
package kd.bos.ha.http.service.healthcheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ha.http.service.healthcheck.appcheck.AppCheck;
import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ExchangeUtils;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.trace.util.TraceIdUtil;

public class HealthCheckK8SHandler extends AbstractHttpHandler {
	private static final String LIVENESS_STR = "liveness";
	private static final String READINESS_STR = "readiness";
	private static final String OK = " service is living,one of it`s instances is: ";
	private static final String FAIL = " service is not living, exception:  ";

	/***
	 * For  k8s healthcheck or test
	 */
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		//url 参数带 accountId应用Id的话，获取的健康检查数据根据应用Id来定
		Map<String, String> m = ExchangeUtils.parseParameters(exchange);
		RequestContext rc = RequestContext.get();
		RequestContext oldrc = rc;
		try {
			if (rc == null) {
				rc = RequestContext.create();
			}

			// An existing trace id is kept; one is generated only when the context has none.
			if (rc.getTraceId() == null) {
				rc.setTraceId(TraceIdUtil.createTraceIdString());
			}

			String accountId = m.get("accountId");
			if (accountId != null) {
				rc.setAccountId(accountId);
			}
			
			//返回当前实例中指定的应用id的appid
			String getserviceid = m.get("getServiceAppId");
			
			// This lookup replaces the health check: the escaped app id is sent with 200 and
			// nothing is probed.
			if (getserviceid != null) {
				getserviceid = ServiceLookup.getServiceAppId(getserviceid);
				writeHtml(escapeHtml(getserviceid), exchange);
				return;
			}

			innerHandle(exchange,m);
		} finally {
			RequestContext.set(oldrc);
		}
	}

	/**
	 *
	 * checktype 是否是控制揭锅系统探测 liveness 是的话，Paused情况下返回200
	 */
	private void innerHandle(HttpExchange exchange, Map<String, String> m) throws IOException {
		String appid = m.get("appId");

		// An empty appId counts as absent and falls through to the paused and responsiveness
		// check.
		if (appid != null && appid.length() > 0) {
			try{
				if("all".equals(appid.trim())){

					if(Instance.isAppSplit()){
						String strAppIds = System.getProperty("registedAppIds");

						StringBuilder sbSuccess = new StringBuilder();
						String errorTag = "------ERROR-----";
						StringBuilder sbError = new StringBuilder(errorTag);
						if(strAppIds!=null) {
							// Each id is probed in its own try, so one failing app does not stop
							// the rest; failures gather after errorTag, which is appended only
							// when some exist. For "a,b" with b failing, the 200 body holds a's
							// success line, then the tag and b's error.
							String[] arrayAppids = strAppIds.split(",");
							for (String id : arrayAppids) {
								try {
									sbSuccess.append(OK)
											.append(getInvokeInstanceInfo(id)).append("<br> ");
								} catch (Exception e) {
									sbError.append(escapeHtml(id)).append(FAIL)
											.append(escapeHtml(e.getMessage())).append("<br> ");
								}
							}
							//存在调用服务失败的
							if (sbError.length() > errorTag.length()) {
								sbSuccess.append(sbError);
							}

							writeHtml(sbSuccess.toString(), exchange);
						}else{
							writeHtml("No appid was designated from registedAppIds", exchange);
						}
					}else{
						// Without app splitting only the bos app is probed.
						String instanceId = getInvokeInstanceInfo("bos");
						writeHtml(OK+ instanceId, exchange);
					}

				}else{
					String instanceId = getInvokeInstanceInfo(appid);
					writeHtml(OK+ instanceId, exchange);
				}

			}catch(Exception e){
				// A failure in the single-app paths ends here as a 502; in the split path, per-app
				// failures are caught inside the loop instead.
				write502Html(escapeHtml(appid) + FAIL + "<br>" + escapeHtml(e.getMessage()), exchange);
			}
			return;
		}


		//检测服务是否Paused
		String checktype  = m.get("checktype");
		boolean canResponse = HealthCheckUtils.canResponse();

		if(Instance.isPausedServiceByMonitor()){
			// Only an explicit liveness probe gets 200 while paused; readiness, a missing
			// checktype or any other value gets 421.
			if(LIVENESS_STR.equals(checktype)){
				writeHtml("service is Paused by monitor,but pod not need to restart:" , exchange);
			}else{
				write421Html("ERROR:service is Paused" , exchange);
			}
		}else if(!canResponse){
			// 响应码 421
			write421Html("ERROR:service is " , exchange);
		}else{
			writeHtml("canResponse:"+String.valueOf(canResponse), exchange);
		}
	}

	private String getInvokeInstanceInfo(String id) {
		// Times the instance lookup in milliseconds, giving for example "i1, cost 12ms,request
		// AppId is bos".
		long start = System.currentTimeMillis();
		String instanceId = AppCheck.getOneOfInstanceId(id);
		return instanceId + ", cost "+(System.currentTimeMillis()-start) +"ms,request AppId is " + escapeHtml(id);
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; a null
	 * value becomes the text "null".
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void write421Html(String content, HttpExchange exchange) throws IOException {
		// The body is encoded first because sendResponseHeaders needs its exact byte length; close
		// then ends the exchange, so nothing more can be written.
		byte[] bytes = content.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(421, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
	private void write502Html(String content, HttpExchange exchange) throws IOException {
		byte[] bytes = content.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(502, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Override
	protected void writeHtml(String content, HttpExchange exchange) throws IOException {
		byte[] bytes = content.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
