/*
 * Answers a status query with one flat JSON map holding code, msg, the service status table under
 * "data", the pause flag and the rolling-restart flag. Unlike the pause handler, it builds the map
 * directly rather than an ApiResponse, so these keys sit at the top level.
 */
package kd.bos.ha.http.service.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

public class ServiceStatusApiHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange httpExchange) throws IOException {
		// The capacity of 2 is only a sizing hint; the map grows to hold all five keys.
		Map<String, Object> response = new HashMap<String, Object>(2);
			try {
				response.put("code", 0);
				response.put("data", ServiceStatusManage.getServiceStatus());
				response.put("status", Instance.isPausedServiceByMonitor());
				response.put("rollingStatus", ServiceStatusManage.isRollingRestarting());
				response.put("msg", "success");
			} catch (Exception e) {
				// Entries put before the exception stay in the map. For example, if the pause-flag
				// lookup throws, "data" is still sent alongside code -1.
				response.put("code", -1);
				response.put("msg", e.getMessage());
			}
		String json = JSONUtils.toString(response);

		writeJson(json, httpExchange);
	}

}
