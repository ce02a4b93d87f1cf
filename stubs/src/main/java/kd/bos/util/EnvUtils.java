// Stand-in for the platform class kd.bos.util.EnvUtils.
package kd.bos.util;

import java.io.File;

public class EnvUtils {

    public static boolean isRunningInsideContainer() {
        return new File("/.dockerenv").exists() || System.getenv("KUBERNETES_SERVICE_HOST") != null;
    }
}
