// Stand-in for the platform class kd.bos.monitor.httpserver.MonitorInstaller: the monitor HTTP server on monitor.http.port.
package kd.bos.monitor.httpserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class MonitorInstaller {

    private static HttpServer server;

    /**
     * Puts the handler at the path of the one shared server, created and started at the first registration.
     */
    public static synchronized void registyHandler(String path, HttpHandler handler) {
        if (server == null) {
            server = createServer();
        }
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // not registered yet
        }
        server.createContext(path, handler);
    }

    private static HttpServer createServer() {
        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(Integer.getInteger("monitor.http.port", 8090)), 0);
            httpServer.setExecutor(Executors.newCachedThreadPool());
            // the platform's own endpoint: /monitor/goldeye/systemproperties/?properties=a,b
            httpServer.createContext("/monitor/goldeye/systemproperties", exchange -> {
                Map<String, Object> data = new LinkedHashMap<>();
                String names = ExchangeVueUtils.parseParameters(exchange).get("properties");
                if (names != null) {
                    for (String name : names.split(",")) {
                        data.put(name, System.getProperty(name));
                    }
                }
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("code", 0);
                result.put("data", data);
                byte[] bytes = JSONUtils.toString(result).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            httpServer.start();
            return httpServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
