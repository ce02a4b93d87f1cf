// Stand-in for the platform class kd.bos.bundle.BosRes: returns the given text.
package kd.bos.bundle;

import kd.bos.util.resource.Resources;

public class BosRes {

    public static String get(String project, String resourceId, String text, Object... args) {
        return Resources.getString(text, resourceId, project, args);
    }
}
