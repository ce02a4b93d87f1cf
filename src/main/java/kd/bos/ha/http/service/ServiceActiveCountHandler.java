/*
 * Replies to the request with ServerManager's current active count as plain digits inside an HTML
 * response.
 */
package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.ha.manager.ServerManager;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * 返回服务的活动数
 *
 */
public class ServiceActiveCountHandler extends AbstractHttpHandler{

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// For example, a count of 3 is written as "3".
		int activeCount = ServerManager.getManager().getActiveCount();
		writeHtml(String.valueOf(activeCount), exchange);
	}

}
