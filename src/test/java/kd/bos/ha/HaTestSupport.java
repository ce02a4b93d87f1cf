/*
 * Finds a free port by opening a throwaway socket and sends blocking HTTP requests through
 * HttpURLConnection. Status and body come back in a small value object. get and post are thin
 * wrappers over call, which does the request, the body upload and the reading of the answer.
 */
package kd.bos.ha;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Shared test helpers: a free port and plain HTTP calls that return the status and the body.
 */
public class HaTestSupport {

    public static int freePort() throws IOException {
        // Binding port 0 lets the operating system pick an unused port; the socket is closed on
        // return, so the port is only likely, not certain, to be free when the caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static Response call(String method, String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(30000);
        // Only a non-null body turns on output mode; post with "" still opens the output stream
        // and writes zero bytes.
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
        // stream is read for those; it may be null when the server sent no body, which becomes the
        // empty string.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        conn.disconnect();
        return new Response(status, text);
    }

    public static Response get(String url) throws IOException {
        return call("GET", url, null);
    }

    public static Response post(String url, String body) throws IOException {
        return call("POST", url, body);
    }

    public static class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
