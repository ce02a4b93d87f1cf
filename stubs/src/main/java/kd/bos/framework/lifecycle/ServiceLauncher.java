// Stand-in for the platform's host: starts HAService as the platform would, and no more.
package kd.bos.framework.lifecycle;

import kd.bos.eye.util.EyeZkFactory;
import kd.bos.ha.HAService;
import kd.bos.instance.Instance;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.NetAddressUtils;

public class ServiceLauncher {

    public static void main(String[] args) throws Exception {
        ConfigurationUtil.loadConfigFile();

        ServiceInfo self = new ServiceInfo();
        self.setAppName(Instance.getAppName());
        self.setHostIp(NetAddressUtils.getLocalIpAddress());
        self.setHostMonitorPort(System.getProperty("monitor.http.port", "8090"));
        self.setInstanceId(Instance.getInstanceId());
        self.setWebNode(Boolean.getBoolean("webNode"));
        ServiceInfoFactory.get().register(self);

        Service service = new HAService();
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            service.stop();
            EyeZkFactory.close();
        }, "ServiceLauncher-shutdown"));
    }
}
