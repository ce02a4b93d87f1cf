// Stand-in for the platform class kd.bos.mservice.monitor.ServiceInfo: one registered instance.
package kd.bos.mservice.monitor;

public class ServiceInfo {

    private String appName;
    private String hostIp;
    private String hostMonitorPort;
    private String instanceId;
    private boolean webNode;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getHostMonitorPort() {
        return hostMonitorPort;
    }

    public void setHostMonitorPort(String hostMonitorPort) {
        this.hostMonitorPort = hostMonitorPort;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public boolean isWebNode() {
        return webNode;
    }

    public void setWebNode(boolean webNode) {
        this.webNode = webNode;
    }
}
