// Stand-in for the platform class kd.bos.eye.httpserver.AbstractHttpHandler: a monitor API handler answering JSON.
package kd.bos.eye.httpserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public abstract class AbstractHttpHandler extends kd.bos.monitor.httpserver.AbstractHttpHandler {

    protected void writeJson(String json, HttpExchange exchange) throws IOException {
        write(exchange, 200, "application/json", json);
    }
}
