// Stand-in for the platform class kd.bos.util.resource.Resources: returns the given text.
package kd.bos.util.resource;

public class Resources {

    public static String getString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
