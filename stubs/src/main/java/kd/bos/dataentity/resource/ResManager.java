// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: returns the given text.
package kd.bos.dataentity.resource;

import kd.bos.util.resource.Resources;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return Resources.getString(text, resourceId, project, args);
    }
}
