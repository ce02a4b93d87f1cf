// Stand-in for the platform class kd.bos.eye.util.EyeHttpClients: plain HTTP calls between monitor nodes.
package kd.bos.eye.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class EyeHttpClients {

    public static String get(String url, Map<String, String> headers, int connectMs, int readMs) throws IOException {
        return request("GET", url, headers, null, connectMs, readMs);
    }

    public static String postjson(String url, Map<String, String> headers, String json, int connectMs, int readMs)
            throws IOException {
        return request("POST", url, headers, json, connectMs, readMs);
    }

    /** throws IOException when the peer cannot be reached or answers an error */
    private static String request(String method, String url, Map<String, String> headers, String json, int connectMs,
            int readMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            if (json != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() >= 400) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
