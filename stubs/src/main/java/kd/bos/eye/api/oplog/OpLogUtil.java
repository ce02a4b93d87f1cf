// Stand-in for the platform class kd.bos.eye.api.oplog.OpLogUtil.
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

public class OpLogUtil {

    public static String getRemoteHost(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }
}
