/*
 * Finds a live instance of an application. It maps the given id to an app name and keeps only the
 * registered services with that name. It then probes each instance's monitor endpoint over HTTP,
 * in list order, and returns the id of the first one that answers. If no instance is registered,
 * or none answers, it throws IllegalStateException.
 */
package kd.bos.ha.http.service.healthcheck.appcheck;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.eye.util.EyeHttpClients;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.service.lookup.ServiceLookup;

/**
 * 检查应用是否有存活的实例
 */
public class AppCheck {

    private static final String CHECK_URL = "/monitor0/service/serviceispaused";

    /**
     * 返回服务该应用的第一个可访问实例的 instanceId，没有时抛出原因
     */
    public static String getOneOfInstanceId(String appId) {
        String appName = ServiceLookup.getServiceAppId(appId);
        List<ServiceInfo> instances = ServiceInfoFactory.get().getServiceList().stream()
                .filter(info -> appName.equals(info.getAppName())).collect(Collectors.toList());
        if (instances.isEmpty()) {
            throw new IllegalStateException("no instance of app " + appName + " is registered");
        }
        StringBuilder reasons = new StringBuilder();
        for (ServiceInfo info : instances) {
            String url = "http://" + info.getHostIp() + ":" + info.getHostMonitorPort() + CHECK_URL;
            try {
                // Any exception thrown here counts as a failed probe, and the loop moves on to the
                // next instance.
                EyeHttpClients.get(url, null, 3000, 5000);
                return info.getInstanceId();
            } catch (Exception e) {
                // Each failing instance appends "id: message; ", so the final exception lists
                // every probe failure in order.
                reasons.append(info.getInstanceId()).append(": ").append(e.getMessage()).append("; ");
            }
        }
        throw new IllegalStateException("no instance of app " + appName + " answers: " + reasons);
    }
}
