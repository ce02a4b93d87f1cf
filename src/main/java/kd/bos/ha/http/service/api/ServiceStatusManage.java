/*
 * Reports load counters read from JMX metrics and keeps a rolling-restart marker per app in
 * ZooKeeper. getServiceStatus builds one map per request channel for the monitor page. The marker
 * methods share paths that getPath builds under the cluster's GracefulRestart node. Markers are
 * ephemeral nodes, so ZooKeeper drops them when the creating session ends. Check-then-act steps
 * run under a lock on this class.
 */
package kd.bos.ha.http.service.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.util.EyeZkFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.util.JmxUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class ServiceStatusManage {
    private static final Log log = LogFactory.getLog(ServiceStatusManage.class);

    /**
     * These are JMX attribute names: counters and meters expose Count, while the Dubbo max-threads
     * gauge is read through Value.
     */
    private static final String COUNT = "Count";

    private static final String VALUE = "Value";

    private static final String DUBBO_MAX = "kd.metrics:name=kd.metrics.dubbo.maxThreads,type=gauges";

    private static final String WEB_TIMEOUTS = "kd.metrics:name=kd.metrics.servletfilter.timeouts,type=meters";

    private static final String WEB_ERRORS = "kd.metrics:name=kd.metrics.servletfilter.errors,type=meters";

    private static final String MQ_MAX = "kd.metrics:name=kd.metrics.mq.consumer.Counter,type=counters";

    private static final String MQ = "kd.metrics:name=kd.metrics.mq.consumer.activeConsumers,type=counters";

    private static final String SCHEDULE = "kd.metrics:name=kd.metrics.schedule.consumer.activeThreads,type=counters";

    private static final String SCHEDULE_MAX = "kd.metrics:name=kd.metrics.schedule.consumer.maxThreads,type=counters";

    private static final String DUBBO = "kd.metrics:name=kd.metrics.dubbo.provider.activeRequests,type=counters";

    private static final String FEIGN = "kd.metrics:name=kd.metrics.feign.provider.activeRequests,type=counters";

    private static final String WEB = "kd.metrics:name=kd.metrics.servletfilter.activeRequests,type=counters";

    private static final String SERVICE_NAME_TAG = "serviceName";

    private static final String ACTIVE_THREAD_TAG = "activeThread";

    private static final String MAX_THREAD_TAG = "maxThread";

    /**
     * This is appended after the ZooKeeper root path and cluster name, and each rolling-restarting
     * app is a child node under it.
     */
    private static final String SCROLL_RESTART_PATH = "/runtime/monitor/GracefulRestart";

    /**
     * Entries come in the order web, mq, RPC, schedule. Each map holds serviceName, activeThread
     * and, except for Feign, maxThread, with the raw objects JmxUtils returns.
     */
    public static List<Map<String, Object>> getServiceStatus() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(3);
        HashMap<String, Object> web = new HashMap<String, Object>(3);
        web.put(SERVICE_NAME_TAG, "webRequest");
        Object webActive = JmxUtils.getAtt(WEB, COUNT);
        web.put(ACTIVE_THREAD_TAG, webActive);
        Object webError = JmxUtils.getAtt(WEB_ERRORS, COUNT);
        Object webTimeout = JmxUtils.getAtt(WEB_TIMEOUTS, COUNT);
        long max =0;
        // The web maximum is the sum of errors, timeouts and active requests, computed only when
        // all three are Long. For example, 2 errors, 1 timeout and 5 active give 8, while any
        // non-Long value leaves 0.
        if(webError instanceof Long && webTimeout instanceof Long && webActive instanceof Long){
            max = (long) webError + (long) webTimeout + (long) webActive;
        }
        web.put(MAX_THREAD_TAG, max);

        list.add(web);
        HashMap<String, Object> mq = new HashMap<String, Object>(3);
        mq.put(SERVICE_NAME_TAG, "mqRequest");
        Object mqActive = JmxUtils.getAtt(MQ, COUNT);
        mq.put(ACTIVE_THREAD_TAG, mqActive);
        mq.put(MAX_THREAD_TAG, JmxUtils.getAtt(MQ_MAX, COUNT));
        list.add(mq);
        // RPC type dubbo adds only the Dubbo entry, feign adds only the Feign entry, and any other
        // value, including null, adds both.
        if ("dubbo".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            HashMap<String, Object> dubbo = new HashMap<String, Object>(3);
            dubbo.put(SERVICE_NAME_TAG, "dubboRequest");
            Object dubboActive = JmxUtils.getAtt(DUBBO, COUNT);
            dubbo.put(ACTIVE_THREAD_TAG, dubboActive);
            dubbo.put(MAX_THREAD_TAG, JmxUtils.getAtt(DUBBO_MAX, VALUE));
            list.add(dubbo);
        } else if ("feign".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            HashMap<String, Object> feign = new HashMap<String, Object>(3);
            feign.put(SERVICE_NAME_TAG, "feignRequest");
            Object feignActive = JmxUtils.getAtt(FEIGN, COUNT);
            feign.put(ACTIVE_THREAD_TAG, feignActive);
            // feign 没有该指标 ，传值 为空
            list.add(feign);
        } else {
            HashMap<String, Object> dubbo = new HashMap<String, Object>(3);
            dubbo.put(SERVICE_NAME_TAG, "dubboRequest");
            Object dubboActive = JmxUtils.getAtt(DUBBO, COUNT);
            dubbo.put(ACTIVE_THREAD_TAG, dubboActive);
            dubbo.put(MAX_THREAD_TAG, JmxUtils.getAtt(DUBBO_MAX, VALUE));
            list.add(dubbo);
            HashMap<String, Object> feign = new HashMap<String, Object>(3);
            feign.put(SERVICE_NAME_TAG, "feignRequest");
            Object feignActive = JmxUtils.getAtt(FEIGN, COUNT);
            feign.put(ACTIVE_THREAD_TAG, feignActive);
            list.add(feign);
        }
        HashMap<String, Object> schedule = new HashMap<String, Object>(3);
        schedule.put(SERVICE_NAME_TAG, "scheduleRequest");
        Object scheduleActive = JmxUtils.getAtt(SCHEDULE, COUNT);
        schedule.put(ACTIVE_THREAD_TAG, scheduleActive);
        schedule.put(MAX_THREAD_TAG, JmxUtils.getAtt(SCHEDULE_MAX, COUNT));
        list.add(schedule);
        return list;
    }

    /**
     * 判断当前是否在滚动重启， 不能本机存储使用标志位
     */
    public static boolean isRollingRestarting() {
        // This only checks and never creates, using this instance's app name.
        return isRollingRestarting(Instance.getAppName(), false);
    }

    /**
     * 给Monitor 展示滚动重启中的状态使用
     *
     * @param appName
     * @param isCreate
     * @return
     */
    public static boolean isRollingRestarting(String appName, boolean isCreate) {
        // Returns true when the marker for appName already exists. Otherwise, if isCreate is set,
        // it creates the marker and returns false, so the first caller claims the restart and
        // later callers see true. Any ZooKeeper error is logged and yields false.
        CuratorFramework client = EyeZkFactory.getZKClient();
        // Holding the class lock across the exists check and the create keeps threads of this
        // process from interleaving them.
        synchronized (ServiceStatusManage.class) {
            try {
                Stat exists = client.checkExists().forPath(getPath(appName));
                if (exists != null) {
                    return true;
                }

                if (isCreate) {
                    // Parent containers are created on demand, so the first marker in a cluster
                    // needs no prepared path.
                    client.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(getPath(appName),
                            "rolling".getBytes(StandardCharsets.UTF_8));
                }
                return false;
            } catch (Exception e) {
                log.warn("创建优雅重启状态标识位失败：", e);
            }
            return false;
        }
    }

    /**
     * 获取滚动重启中的所有服务
     */
    public static List<String> getScrollRestartingServers() {
        CuratorFramework client = EyeZkFactory.getZKClient();
        try {
            // An empty name makes getPath return the parent node, whose children are the marked
            // app names. On failure this returns null rather than an empty list, so callers must
            // check for null.
            return client.getChildren().forPath(getPath(""));
        } catch (Exception e) {
            log.warn("获取滚动重启中的所有服务失败：", e);
            return null;
        }
    }

    /**
     * 删除滚动重启状态标识位
     *
     * @param appName
     */
    public static void deleteRollingRestartStatus(String appName) {
        CuratorFramework client = EyeZkFactory.getZKClient();

        try {
            // Deleting only after an existence check avoids an error for an absent node, and any
            // children are removed with it.
            synchronized (ServiceStatusManage.class) {
                // 检验zk上是否存在本节点数据
                Stat exists = client.checkExists().forPath(getPath(appName));
                if (exists != null) {
                    client.delete().deletingChildrenIfNeeded().forPath(getPath(appName));
                }
            }

        } catch (Exception e) {
            log.warn("删除优雅重启状态标识位失败：", e);
        }
    }

    private static String getPath(String appName) {
        String hosts = EyeZkFactory.getZKUrl();
        if (StringUtils.isNotEmpty(appName)) {
            // Slashes are stripped so the name stays one path segment; for example, a/b becomes
            // the child ab.
            appName = appName.replaceAll("/", "");
            return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + SCROLL_RESTART_PATH + "/" + appName;
        }
        // A null or empty appName yields the parent path itself.
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + SCROLL_RESTART_PATH;
    }
}
