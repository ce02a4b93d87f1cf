// Stand-in for the platform class kd.bos.eye.api.oplog.OpLogManager.
package kd.bos.eye.api.oplog;

public class OpLogManager {

    private static final OpLogger LOGGER = new OpLogger();

    public static OpLogger getLogger() {
        return LOGGER;
    }
}
