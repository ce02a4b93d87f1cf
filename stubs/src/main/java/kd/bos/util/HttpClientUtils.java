// Stand-in for the platform class kd.bos.util.HttpClientUtils: a JSON POST that returns the answer's body.
package kd.bos.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.util.EyeHttpClients;

public class HttpClientUtils {

    public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
        return EyeHttpClients.postjson(url, headers, json, 5000, 10000);
    }

    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        return postjson(url, headers, JSONUtils.toString(body));
    }
}
