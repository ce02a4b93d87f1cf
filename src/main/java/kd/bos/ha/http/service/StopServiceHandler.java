/*
 * Shuts the server down through ServerManager, waiting the number of milliseconds in the optional
 * "timeout" query parameter. It tells the client the wait time before starting the stop.
 */
package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.ha.manager.ServerManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ExchangeUtils;
import kd.bos.util.StringUtils;

/**
 * 停止服务，可通过 timeout 参数指定等待毫秒数
 *
 */
public class StopServiceHandler extends AbstractHttpHandler{
    private static final Log logger = LogFactory.getLog(StopServiceHandler.class);

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = ExchangeUtils.parseParameters(exchange);

            String timeoutStr = params.get("timeout");
            // The default is 30000 ms when the parameter is absent or empty.
            int timeout = 30000;
            try {
                if (StringUtils.isNotEmpty(timeoutStr)) {
                    timeout = Integer.parseInt(timeoutStr);
                }
            } catch (NumberFormatException ex) {
                // A malformed value such as "abc" falls back to 30000 rather than failing the
                // request.
                timeout = 30000;
            }
            // The reply is sent before stopServer runs, so the client receives it even if the stop
            // blocks or ends the process.
            writeHtml("Server will shutdown in " + timeout + " millSeconds. ", exchange);
            ServerManager.getManager().stopServer(timeout);
        } catch (Exception e) {
            // Failures in parsing, writing or stopping are only logged.
            logger.error("stop service exception ", e);
        }
	}

}
