/*
 * Restarts the instances of one app batch by batch. For each batch, one task per instance goes to
 * a shared pool. Each task posts a single-restart request and then polls the instance's status
 * endpoint every 5 seconds. A false status means the service was resumed by hand, so there is
 * nothing to wait for. A failed query is taken to mean the instance has stopped; the task then
 * waits until the registry again lists at least as many instances of the app as before, or until
 * WAIT_RESTART_TIME minutes have passed. Every task decrements a per-batch counter under a lock
 * and signals at zero; restart waits for that signal before starting the next batch. Afterwards
 * the app's rolling-restart flag is always deleted.
 */
package kd.bos.ha.http.service.api.gracefulrestart.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.ha.http.service.api.ServiceStatusManage;
import kd.bos.ha.http.service.api.gracefulrestart.GracefulRestartConstant;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.bos.util.resource.Resources;

public class AbstractRestartStrategy implements RestartStrategy<List<ServiceInfo>, GracefulRestartForm> {

    private static final String PROXY_PROTOCOL = "http://";
    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;

    /**
     * Both paths are called on each target instance's monitor port, using getGracefulRestartUrl
     * and getServiceStatusUrl.
     */
    private static final String GRACEFUL_RESTART_URL = "/monitor/goldeye/gracefulRestart";
    private static final String QUERY_SERVICE_STATUS_URL = "/monitor/goldeye/serviceStatus";

    /**
     * Value in minutes, default 10. It serves as each task's give-up limit after a stop, and plus
     * one minute as the condition wait timeout in restart.
     */
    private static final int WAIT_RESTART_TIME = Integer.parseInt(System.getProperty("monitor.graceful.max.waitTime", "10"));

    private static final Log log = LogFactory.getLog(AbstractRestartStrategy.class);

    /**
     * Thread cap for the per-instance pool, default 20, parsed at class initialization.
     */
    private static final String maxPoolCount = System.getProperty("monitor.graceful.pool.instance.max.count", "20");

    private final static ThreadPool pool = ThreadPools.newCachedThreadPool("MonitorGracefulRestartInstance", 0,
            Integer.parseInt(maxPoolCount));


    /**
     * batchList内的实例可以并行重启 batchList间的实例，须等待batchList内的实例重启完毕，后续batchList内的实例再重启
     */
    @Override
    public void restart(List<List<ServiceInfo>> batchList, GracefulRestartForm form) {
        ServiceInfo service = null;
        // The lock and condition are local to this call, so runs for different apps never share
        // counters or signals.
        Lock lock = new ReentrantLock();
        Condition condition = lock.newCondition();
        // The lock is held across the whole batch loop. condition.await releases it, which lets
        // tasks acquire it in doNotify.
        lock.lock();
        try {
            // The first instance of the first batch identifies the app. If batchList is empty this
            // throws and is logged; service then stays null, so the finally block clears no flag.
            service = batchList.get(0).get(0);
            List<ServiceInfo> allServiceInfos = ServiceInfoFactory.get().getServiceList();
            ServiceInfo finalService = service;
            // Records the instance count before any restart as the baseline for isRestarted. For
            // example, with 3 instances, a restarted one counts as back only when the registry
            // shows at least 3 again.
            List<ServiceInfo> oldAppNameList = allServiceInfos.stream()
                    .filter((info) -> info.getAppName().equals(finalService.getAppName()))
                    .collect(Collectors.toList());
            for (List<ServiceInfo> serviceInfos : batchList) {
                // Counts down as tasks finish. Every exit path of a task calls doNotify exactly
                // once, so the count reaches zero.
                AtomicInteger count = new AtomicInteger(serviceInfos.size());
                for (ServiceInfo serviceInfo : serviceInfos) {
                    pool.execute(() -> {
                        // If the restart request fails or is refused, the instance counts as
                        // finished at once, without waiting.
                        if (!isPostRestart(serviceInfo, form)) {
                            doNotify(lock, condition, count);
                            return;
                        }
                        // Both timers belong to this task alone. isGreaterWaitRestartTime sets
                        // startTime on its first call.
                        AtomicLong startTime = new AtomicLong(0);
                        AtomicInteger restartCount = new AtomicInteger(0);
                        String queryServiceStatusUrl = getServiceStatusUrl(serviceInfo.getHostIp(),
                                serviceInfo.getHostMonitorPort());
                        try {
                            log.info("滚动重启-查询服务AppName: {} 是否已经停止服务,the url {}", serviceInfo.getAppName(),
                                    queryServiceStatusUrl);
                            Map<String, String> proxyHeader = getProxyHeaderMap();
                            while (true) {
                                // 如果每隔5S能查询到服务能链接，则说明服务未停止，如果查询不到，说明已经停止服务
                                JSONObject jsonObject = JSON
                                        .parseObject(EyeHttpClients.get(queryServiceStatusUrl, proxyHeader,
                                                5 * 1000, 15 * 1000));
                                // A missing or non-boolean status throws, and that lands in the
                                // catch block just like an unreachable endpoint.
                                boolean status = (boolean) jsonObject.get("status");
                                if (!status) {
                                    doNotify(lock, condition, count);
                                    log.info(serviceInfo.getAppName() + "滚动重启-服务状态由暂停手动恢复为正常,当前服务无需重启");
                                    return;
                                }
                                TimeUnit.SECONDS.sleep(5);
                                log.info("滚动重启-每5秒循环等待服务AppName: {} 停止服务", serviceInfo.getAppName());
                            }
                        } catch (Exception e1) {
                            log.warn(
                                    "滚动重启-" + serviceInfo.getInstanceId() + "-已被优雅停止，正在重启....");
                            // Each isRestarted call sleeps at least 30 seconds, so the timeout is
                            // checked about every 30 seconds.
                            while (!isRestarted(serviceInfo.getAppName(), oldAppNameList)) {
                                if (isGreaterWaitRestartTime(serviceInfo.getAppName(), startTime, restartCount)) {
                                    break;
                                }
                            }
                            doNotify(lock, condition, count);
                        }
                    });
                }
                // 等待batch内的服务都重启完成
                while (count.get() > 0) {
                    condition.await(WAIT_RESTART_TIME + 1, TimeUnit.MINUTES);
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupted await, ends the loop, so the remaining
            // batches are not restarted.
            log.warn(e);
        } finally {
            // The flag is deleted whether the batches completed, timed out or failed, so a later
            // toRestart can select the app again.
            lock.unlock();
            if (service != null) {
                String appName = service.getAppName();
                log.info(appName + "服务滚动重启成功,开始删除优雅重启的状态标志...");
                ServiceStatusManage.deleteRollingRestartStatus(appName);
            }
        }
    }

    /**
     * Decrements the counter under the shared lock and wakes restart's await when the batch count
     * reaches zero.
     */
    private void doNotify(Lock lock, Condition condition, AtomicInteger count) {
        try {
            lock.tryLock(3, TimeUnit.SECONDS);
            count.getAndDecrement();
            if (count.get() == 0) {
                condition.signalAll();
            }
        } catch (InterruptedException e) {
            log.warn("滚动重启-doNotify InterruptedException", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Waits 30 seconds, then compares the app's current registry count with the baseline; equal or
     * more counts as restarted. On success it sleeps a further configurable registry wait (default
     * 30 seconds). An exception is logged and also reported as restarted, which ends the caller's
     * loop.
     */
    private boolean isRestarted(String appName, List oldAppNameList) {
        try {
            TimeUnit.SECONDS.sleep(30);
            List<ServiceInfo> latestServiceInfoList = ServiceInfoFactory.get().getServiceList();
            List<ServiceInfo> latestAppNameList = latestServiceInfoList.stream()
                    .filter(info -> info.getAppName().equals(appName)).collect(Collectors.toList());
            if (latestAppNameList == null || latestAppNameList.size() < oldAppNameList.size()) {
                return false;
            }
            // 可配置的，默认等待30秒，以实例服务注册到服务注册中心成功后为参考
            int serviceRegistryWaitTime = Integer.getInteger("monitor.graceful.service.registry.waitTime", 30);
            TimeUnit.SECONDS.sleep(serviceRegistryWaitTime);
            log.info("滚动重启-" + appName + "服务已在配置中心zk注册,并且已等待 " + serviceRegistryWaitTime + "秒,确保服务完全启动并在服务注册中心注册！");
            return true;
        } catch (Exception ex) {
            log.warn(ex);
        }
        return true;
    }

    /**
     * The first call only records the start time. With the default of 10, the limit is 10 * 60 *
     * 1000 = 600,000 ms after that first call.
     */
    private boolean isGreaterWaitRestartTime(String appName, AtomicLong startTime, AtomicInteger restartCount) {
        if (restartCount.get() == 0) {
            startTime.set(System.currentTimeMillis());
        }
        if (System.currentTimeMillis() - startTime.get() > WAIT_RESTART_TIME * 60L * 1000) {
            String logInfo = String.format(Resources.getString(
                    "滚动重启-%s服务等待重启时间超过了%d分钟,结束等待", "AbstractRestartStrategy_0",
                    "bos-ha"), appName, WAIT_RESTART_TIME);
            log.info(logInfo);
            return true;
        }
        restartCount.incrementAndGet();
        return false;
    }

    private String getGracefulRestartUrl(String ip, String port) {
        return PROXY_PROTOCOL + ip + ":" + port + GRACEFUL_RESTART_URL;
    }

    private String getServiceStatusUrl(String ip, String port) {
        return PROXY_PROTOCOL + ip + ":" + port + QUERY_SERVICE_STATUS_URL;
    }


    /**
     * Success requires the response's code field to read "0". String.valueOf makes a numeric 0 and
     * a string "0" match alike. Any other code, or any exception, is logged and returns false.
     */
    private boolean isPostRestart(ServiceInfo serviceInfo, GracefulRestartForm paramForm) {
        String appName = serviceInfo.getAppName();
        HashMap<String, String> proxyHeader = new HashMap<>(1);
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        String gracefulRestartUrl = getGracefulRestartUrl(serviceInfo.getHostIp(), serviceInfo.getHostMonitorPort());
        try {
            log.info("滚动重启-AppName: {} start rollingRestart,the url {}", serviceInfo.getAppName(), gracefulRestartUrl);
            GracefulRestartForm gracefulRestartForm = new GracefulRestartForm();
            gracefulRestartForm.setAction(GracefulRestartConstant.SINGLE_RESTART);
            gracefulRestartForm.setCustomWaitTime(paramForm.getCustomWaitTime());
            String param = JSONUtils.toString(gracefulRestartForm);
            String jsonResult = EyeHttpClients.postjson(gracefulRestartUrl, proxyHeader, param, 5000, 20000);
            JSONObject jsonObject = JSON.parseObject(jsonResult);
            boolean isDoRestart = "0".equals(String.valueOf(jsonObject.get("code")));
            if (isDoRestart) {
                return true;
            }
            log.info("滚动重启-AppName: {} restart failed,the reason is : {}", serviceInfo.getAppName(),
                    jsonResult);
        } catch (Exception e) {
            log.warn("滚动重启-AppName: {} start rollingRestart exception,the url {}", appName, gracefulRestartUrl);
            log.warn("滚动重启-Start rollingRestart exception", e);
        }
        return false;
    }

    /**
     * Builds a new one-entry header map on every call, so callers never share it.
     */
    private Map getProxyHeaderMap() {
        Map<String, String> proxyHeader = new HashMap<>(1);
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        return proxyHeader;
    }
}
