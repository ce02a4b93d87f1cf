/*
 * Pauses this server through the server manager and replies with JSON holding the refreshed
 * service status table and the paused flag. One try block covers the whole action, so any failure
 * yields code -1 and the exception message instead of data. The reply is written in both cases.
 */
package kd.bos.ha.http.service.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.ha.manager.ServerManager;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

public class PauseServiceHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange httpExchange) throws IOException {
		ApiResponse<Map<String, Object>> response = new ApiResponse<Map<String,Object>>();
		
		// The capacity of 2 matches the two keys put below.
		Map<String, Object> retMap = new HashMap<String, Object>(2);
		// do pause action.
		try {
			ServerManager.getManager().pauseServer();
			// The status is read after pauseServer returns, so the reply shows the state after the
			// pause attempt.
			retMap.put("tableData", ServiceStatusManage.getServiceStatus());
			retMap.put("status", Instance.isPausedServiceByMonitor());
			response.setCode(0);
			response.setData(retMap);
		} catch (Exception e) {
			// When this path runs, no data is set, so callers see only the code and the message.
			response.setCode(-1);
			response.setMsg(e.getMessage());
		}
		
		String ret = JSONUtils.toString(response);
		writeJson(ret, httpExchange);
	}

}
