// Stand-in for the platform class kd.bos.trace.util.TraceIdUtil.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

    public static String createTraceIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
