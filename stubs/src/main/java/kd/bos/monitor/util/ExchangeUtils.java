// Stand-in for the platform class kd.bos.monitor.util.ExchangeUtils.
package kd.bos.monitor.util;

import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.eye.util.ExchangeVueUtils;

public class ExchangeUtils {

    public static Map<String, String> parseParameters(HttpExchange exchange) {
        return ExchangeVueUtils.parseParameters(exchange);
    }
}
