// Stand-in for the platform class kd.bos.zk.ZKFactory.
package kd.bos.zk;

public class ZKFactory {

    /** the root path of a url such as host:2181/root, with a trailing '/'; '/' when it has none */
    public static String getZkRootPath(String url) {
        int index = url.indexOf('/');
        if (index < 0 || index == url.length() - 1) {
            return "/";
        }
        String root = url.substring(index);
        return root.endsWith("/") ? root : root + "/";
    }
}
