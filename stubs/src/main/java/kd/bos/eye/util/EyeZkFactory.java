// Stand-in for the platform class kd.bos.eye.util.EyeZkFactory: one started Curator client for zookeeper.url.
package kd.bos.eye.util;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class EyeZkFactory {

    private static CuratorFramework client;

    public static String getZKUrl() {
        return System.getProperty("zookeeper.url", "127.0.0.1:2181");
    }

    public static synchronized CuratorFramework getZKClient() {
        if (client == null) {
            // the root path is part of the paths that the callers build, so connect to the hosts only
            String hosts = getZKUrl().split("/", 2)[0];
            client = CuratorFrameworkFactory.newClient(hosts, new ExponentialBackoffRetry(1000, 3));
            client.start();
        }
        return client;
    }

    public static synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
