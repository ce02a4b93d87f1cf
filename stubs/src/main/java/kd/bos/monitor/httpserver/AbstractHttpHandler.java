// Stand-in for the platform class kd.bos.monitor.httpserver.AbstractHttpHandler: a monitor page handler answering HTML.
package kd.bos.monitor.httpserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public abstract class AbstractHttpHandler implements HttpHandler {

    protected abstract void handle0(HttpExchange exchange) throws IOException;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            handle0(exchange);
        } catch (Exception e) {
            write(exchange, 500, "text/html", String.valueOf(e.getMessage()));
        }
    }

    protected void writeHtml(String content, HttpExchange exchange) throws IOException {
        write(exchange, 200, "text/html", content);
    }

    public static void write(HttpExchange exchange, int status, String contentType, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
