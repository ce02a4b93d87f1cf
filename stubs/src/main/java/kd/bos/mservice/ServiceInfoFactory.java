// Stand-in for the platform class kd.bos.mservice.ServiceInfoFactory: the service registry, kept in ZooKeeper.
package kd.bos.mservice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

import kd.bos.eye.util.EyeZkFactory;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

public class ServiceInfoFactory {

    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    private String getPath() {
        return ZKFactory.getZkRootPath(EyeZkFactory.getZKUrl()) + Instance.getClusterName() + "/runtime/mservice/instances";
    }

    /** the instances registered under the cluster's path */
    public List<ServiceInfo> getServiceList() {
        List<ServiceInfo> list = new ArrayList<>();
        CuratorFramework client = EyeZkFactory.getZKClient();
        try {
            for (String child : client.getChildren().forPath(getPath())) {
                try {
                    byte[] data = client.getData().forPath(getPath() + "/" + child);
                    list.add(JSONUtils.cast(new String(data, StandardCharsets.UTF_8), ServiceInfo.class, true));
                } catch (KeeperException.NoNodeException e) {
                    // left while being read
                }
            }
        } catch (KeeperException.NoNodeException e) {
            // nothing registered yet
        } catch (Exception e) {
            throw new IllegalStateException("read service list failed: " + e.getMessage(), e);
        }
        return list;
    }

    /** registers the instance as an ephemeral node: it leaves the list when its process ends */
    public void register(ServiceInfo serviceInfo) throws Exception {
        String path = getPath() + "/" + serviceInfo.getInstanceId();
        CuratorFramework client = EyeZkFactory.getZKClient();
        if (client.checkExists().forPath(path) != null) {
            client.delete().forPath(path);
        }
        client.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL)
                .forPath(path, JSONUtils.toString(serviceInfo).getBytes(StandardCharsets.UTF_8));
    }
}
