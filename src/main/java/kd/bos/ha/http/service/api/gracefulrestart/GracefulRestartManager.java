/*
 * Runs rolling restarts of the application services chosen in a GracefulRestartForm. toRestart
 * rejects an empty selection and then, on a one-off thread, checks each app name: apps with no
 * registered instances, or already flagged as rolling-restarting, are skipped. Each remaining app
 * becomes one task on a bounded cached pool, where getBatch splits its instances into batches and
 * the strategy from RestartStrategyFactory restarts them. toRestartAllServer handles the app this
 * node belongs to separately. It restarts the other apps first, and restarts its own app only once
 * no server reports a rolling restart. For its own app, it posts restart requests to the peer
 * instances and then gracefully stops the local server. Instance lists always come from the
 * ServiceInfoFactory registry, filtered by exact app name.
 */
package kd.bos.ha.http.service.api.gracefulrestart;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.ha.http.service.api.ServiceStatusManage;
import kd.bos.ha.http.service.api.gracefulrestart.enums.ParallelType;
import kd.bos.ha.http.service.api.gracefulrestart.strategy.RestartStrategyFactory;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.ha.manager.ServerManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

public class GracefulRestartManager {

    private static final Log log = LogFactory.getLog(GracefulRestartManager.class);

    /**
     * Maximum thread count for the pool below, read from a system property (default 10); it is
     * parsed during class initialization, so a non-numeric value makes the class fail to load.
     */
    private static final String maxPoolCount = System.getProperty("monitor.graceful.pool.appname.max.count", "10");

    /**
     * Each selected app's whole strategy run occupies one task of this shared pool for as long as
     * it lasts.
     */
    private final static ThreadPool pool = ThreadPools.newCachedThreadPool("MonitorGracefulRestartAppName", 0,
            Integer.parseInt(maxPoolCount));

    /**
     * Validates the selection on the caller's thread, so a missing form or empty selection fails
     * synchronously; all registry lookups and restarts happen later on a background thread.
     */
    public static void toRestart(GracefulRestartForm gracefulRestartForm) {
        String[] tempAppNameArr = null;
        if (gracefulRestartForm != null) {
            tempAppNameArr = gracefulRestartForm.getSelectAppNames();
        }
        if (tempAppNameArr == null || tempAppNameArr.length == 0) {
            throw new KDException(ResManager.loadKDString("请选择需要滚动重启的服务", "GracefulRestartHandler_0", "bos-ha"));
        }
        // The names are read again inside the task, so a selection replaced before this call, as
        // toRestartAllServer does, is what gets iterated.
        ThreadPools.executeOnce("MonitorScrollRestart-toRestart", () -> {
            String[] appNameArr = gracefulRestartForm.getSelectAppNames();
            for (String appName : appNameArr) {
                List<ServiceInfo> currentAppNameList = getAppNameList(appName);
                if (currentAppNameList != null && currentAppNameList.size() != 0) {
                    // An app already flagged as rolling-restarting only produces a warning, so a
                    // second strategy run is not started for it; the strategy clears that flag in
                    // its finally block.
                    if (ServiceStatusManage.isRollingRestarting(appName, true)) {
                        log.warn(String.format(ResManager
                                .loadKDString("滚动重启-%s :正在滚动重启中，请勿重复选择...",
                                        "GracefulRestartManager_1", "bos-ha"), appName));
                    } else {
                        handleRestart(pool, appName, gracefulRestartForm);
                    }
                } else {
                    log.warn("滚动重启-服务{}不存在或服务已经下线", appName);
                }
            }
        });
    }

    /**
     * The parallel type is read now, but the batches are computed inside the task, so they reflect
     * the registry when the task actually starts.
     */
    private static void handleRestart(ThreadPool pool, String appName, GracefulRestartForm paramForm) {
        int parallelType = paramForm.getParallelType();
        pool.execute(() -> {
            List<List<ServiceInfo>> batchList = getBatch(appName, parallelType);
            RestartStrategyFactory.getRestartStrategy(paramForm).restart(batchList, paramForm);
        });
    }

    /**
     * Splits the selection into the current node's app name and all others. Only others: plain
     * toRestart. Only own: restart it at once. Both: restart the others, then wait on a separate
     * thread before restarting its own.
     */
    public static void toRestartAllServer(GracefulRestartForm gracefulRestartForm) {
        List<String> containsList = new ArrayList<>();
        List<String> notContainsList = new ArrayList<>();
        for (String s : gracefulRestartForm.getSelectAppNames()) {
            if (s.equals(Instance.getAppName())) {
                containsList.add(s);
            } else {
                notContainsList.add(s);
            }
        }
        if (containsList.size() > 0) {
            if (notContainsList.size() > 0) {
                // This overwrites the caller's form, which is later also passed to
                // toRestartWebServer.
                gracefulRestartForm.setSelectAppNames(notContainsList.toArray(new String[0]));
                toRestart(gracefulRestartForm);
                ThreadPools.executeOnce("ScrollRestart-WebServerRestarting", () -> {
                    try {
                        // Pauses before the first poll so that the restarts just submitted have
                        // time to start.
                        TimeUnit.SECONDS.sleep(5);
                        boolean isStop = false;
                        Long lastTime = System.currentTimeMillis();
                        // 1000 * 60 * 20 = 1,200,000 ms, which is 20 minutes. If the restarting
                        // list never empties within that time, the loop ends without restarting
                        // this node's app.
                        while (!isStop && (System.currentTimeMillis() - lastTime < 1000 * 60 * 20)) {
                            List<String> list = ServiceStatusManage.getScrollRestartingServers();
                            if (list != null && list.size() > 0) {
                                TimeUnit.SECONDS.sleep(10);
                                log.info("滚动重启-当前web节点: {} 在等待其他服务重启....", Instance.getAppName());
                            } else {
                                isStop = true;
                                toRestartWebServer(gracefulRestartForm);
                            }
                        }
                    } catch (InterruptedException e) {
                        // The interruption is rethrown unchecked on the one-off waiter thread, and
                        // that thread then ends.
                        throw new RuntimeException(e);
                    }
                });
            } else {
                toRestartWebServer(gracefulRestartForm);
            }
        } else {
            if (notContainsList.size() > 0) {
                toRestart(gracefulRestartForm);
            }
        }
    }

    /**
     * Posts a restart to every other instance of this node's app, with a wait time of 0, without
     * checking the results. This node is stopped last, so it stays up while it sends the requests.
     */
    private static void toRestartWebServer(GracefulRestartForm gracefulRestartForm) {
        List<ServiceInfo> webList = getAppNameList(Instance.getAppName());
        if (webList != null && !webList.isEmpty()) {
            for (ServiceInfo serviceInfo : webList) {
                // Instances are matched by instance id, so only this process itself is excluded
                // from the remote posts.
                if (!Instance.getInstanceId().equals(serviceInfo.getInstanceId())) {
                    toPostRestart(serviceInfo, 0);
                }
            }
            log.info("滚动重启-当前web节点: {} 开始重启...", Instance.getAppName());
            singleNodeGracefulRestart(0);
        } else {
            log.warn("滚动重启-不存在当前应用或当前应用已经下线");
        }

    }


    /**
     * Sends a SINGLE_RESTART form carrying customWaitTime as JSON with the proxy header. Returns
     * true as soon as the POST completes without an exception; the response body is not inspected.
     * Any exception is logged and yields false.
     */
    private static boolean toPostRestart(ServiceInfo serviceInfo, int customWaitTime) {
        HashMap<String, String> proxyHeader = new HashMap<>(1);
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        String gracefulRestartUrl = getGracefulRestartUrl(serviceInfo.getHostIp(), serviceInfo.getHostMonitorPort());
        try {
            log.info("滚动重启-AppName: {} start rollingRestart,the url {}", serviceInfo.getAppName(), gracefulRestartUrl);
            GracefulRestartForm gracefulRestartForm = new GracefulRestartForm();
            gracefulRestartForm.setAction(GracefulRestartConstant.SINGLE_RESTART);
            gracefulRestartForm.setCustomWaitTime(customWaitTime);
            String param = JSONUtils.toString(gracefulRestartForm);
            EyeHttpClients.postjson(gracefulRestartUrl, proxyHeader, param, 5000, 10000);
            return true;
        } catch (Exception e) {
            log.warn("滚动重启-Restart web,实例: {} start rollingRestart exception,the url {}", serviceInfo.getInstanceId(),
                    gracefulRestartUrl);
            log.warn("滚动重启-Restart web,Start rollingRestart exception", e);
        }
        return false;
    }


    private static String getGracefulRestartUrl(String ip, String port) {
        return "http://" + ip + ":" + port + GracefulRestartConstant.GRACEFUL_RESTART_URL;
    }

    /**
     * ONE puts each instance in its own batch. HALF splits the list into size/2 and the remainder,
     * so 5 instances become batches of 2 and 3. ALL makes one batch. An unrecognised type yields
     * an empty list. The batches are views of the filtered list.
     */
    private static List<List<ServiceInfo>> getBatch(String appName, int parallelType) {
        List<List<ServiceInfo>> batchList = new ArrayList<>(1);
        List<ServiceInfo> currentAppNameList = getAppNameList(appName);
        ParallelType type = ParallelType.codeOfType(parallelType);
        int size = currentAppNameList.size();
        if (ParallelType.ONE == type) {
            batchList = Lists.partition(currentAppNameList, 1);
        } else if (ParallelType.HALF == type) {
            if (size == 1) {
                batchList.add(currentAppNameList);
                return batchList;
            }
            int firstBatch = size / 2;
            // firstBatch is below 1 only when size is 0, because size 1 already returned above.
            firstBatch = firstBatch < 1 ? 1 : firstBatch;
            List firstList = currentAppNameList.subList(0, firstBatch);
            List secondList = currentAppNameList.subList(firstBatch, size);
            batchList.add(firstList);
            batchList.add(secondList);
        } else if (ParallelType.ALL == type) {
            batchList.add(currentAppNameList);
        }
        return batchList;
    }

    /**
     * Runs the stop on a fresh thread rather than the pool, so callers such as toRestartWebServer
     * return before the server goes down.
     */
    public static void singleNodeGracefulRestart(final int customWaitTime) {
        new Thread(() -> ServerManager.getManager().GracefulStopServer(customWaitTime), "MonitorSingleNodeGracefulRestartService").start();
    }

    /**
     * Only the first registered instance's isWebNode flag decides the result. An unknown or
     * offline app only logs a warning and does not throw.
     */
    public static void checkIsWebNode(String appName) {
        List<ServiceInfo> currentAppNameList = getAppNameList(appName);
        if (currentAppNameList == null || currentAppNameList.size() == 0) {
            log.warn("滚动重启-服务{}不存在或服务已经下线", appName);
            return;
        }
        if (currentAppNameList.get(0).isWebNode()) {
            throw new KDException(
                    String.format(ResManager.loadKDString("%s为web节点，不允许滚动重启操作，请重新选择.", "GracefulRestartManager_3", "bos-ha"), appName));
        }
    }


    /**
     * Returns a new list, possibly empty, in registry order; the match on app name is exact and
     * case-sensitive.
     */
    private static List<ServiceInfo> getAppNameList(String appName) {
        List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
        return serviceInfoList.stream()
                .filter(serviceInfo -> serviceInfo.getAppName().equals(appName)).collect(Collectors.toList());
    }

}
