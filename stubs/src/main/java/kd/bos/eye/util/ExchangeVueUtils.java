// Stand-in for the platform class kd.bos.eye.util.ExchangeVueUtils: reads a request's query string and JSON body.
package kd.bos.eye.util;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ExchangeVueUtils {

    public static Map<String, String> parseParameters(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (StringUtils.isEmpty(query)) {
            return params;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** null when the body is empty */
    public static <T> T parseJsonFromPost(HttpExchange exchange, Class<T> type) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.trim().isEmpty()) {
            return null;
        }
        return JSONUtils.cast(body, type, true);
    }
}
