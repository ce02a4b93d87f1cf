/*
 * Stops the server through ServerManager after a caller-given delay in milliseconds. It returns a
 * JSON ApiResponse with a confirmation message, or code -1 with the exception message.
 */
package kd.bos.ha.http.service.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.ha.manager.ServerManager;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class StopServiceApiHandler extends AbstractHttpHandler {

    // stop the server.
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<String> response = new ApiResponse<>();

        try {
            Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
            String timeoutStr = params.get("timeout");
            // The timeout defaults to 30000 ms when it is absent or empty, and the catch restores
            // that default when parsing fails. For example, timeout=abc gives 30000 and
            // timeout=5000 gives 5000.
            int timeout = 30000;
            try {
                if (StringUtils.isNotEmpty(timeoutStr)){
                    timeout = Integer.parseInt(timeoutStr);
                }
            } catch (NumberFormatException ex) {
                timeout = 30000;
            }
            ServerManager.getManager().stopServer(timeout);
            // The message is set only after stopServer returns without throwing.
            response.setData("Server will shutdown in " + timeout + " millSeconds. ");
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }

        String data = JSONUtils.toString(response);
        writeJson(data, exchange);
    }

}
