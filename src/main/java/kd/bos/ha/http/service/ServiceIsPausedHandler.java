/*
 * Replies with "true" or "false", according to whether Instance reports the service as paused by
 * the monitor.
 */
package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * 返回服务是否已被监控暂停
 *
 */
public class ServiceIsPausedHandler extends AbstractHttpHandler{

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		writeHtml(String.valueOf(Instance.isPausedServiceByMonitor()), exchange);
	}

}
