// Stand-in for the platform class kd.bos.eye.httpserver.AbstractHttpHandler: a monitor API handler answering JSON.
package kd.bos.eye.httpserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public abstract class AbstractHttpHandler implements HttpHandler {

    protected abstract void handle0(HttpExchange exchange) throws IOException;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            handle0(exchange);
        } catch (Exception e) {
            kd.bos.monitor.httpserver.AbstractHttpHandler.write(exchange, 500, "text/html", String.valueOf(e.getMessage()));
        }
    }

    protected void writeJson(String json, HttpExchange exchange) throws IOException {
        kd.bos.monitor.httpserver.AbstractHttpHandler.write(exchange, 200, "application/json", json);
    }
}
