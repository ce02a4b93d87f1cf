// Stand-in for the platform class kd.bos.util.NetAddressUtils: the address is the setting host.ip.
package kd.bos.util;

public class NetAddressUtils {

    public static String getLocalIpAddress() {
        return System.getProperty("host.ip", "127.0.0.1");
    }
}
