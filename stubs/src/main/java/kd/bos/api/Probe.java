// Stand-in for the platform class kd.bos.api.Probe: a tracing hook that does nothing here.
package kd.bos.api;

public class Probe {

    public static void touch(String type) {
    }
}
