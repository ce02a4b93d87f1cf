/*
 * Controls whether this node serves requests. Pause and resume flip the monitor pause flag on
 * Instance. Active counts are summed from the per-service status maps of ServiceStatusManage. Both
 * stop methods pause first, then start a background thread that waits for active requests to
 * drain, or for the deadline to pass, and then exits the JVM.
 */
package kd.bos.ha.manager;

import java.util.Map;

import kd.bos.ha.http.service.api.ServiceStatusManage;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServerManagerImpl implements ServerManager {

    private static final Log logger = LogFactory.getLog(ServerManagerImpl.class);

    static final ServerManagerImpl INSTANCE = new ServerManagerImpl();

    @Override
    public void pauseServer() {
        Instance.setPausedServiceByMonitor(true);
        logger.info("服务已被监控暂停");
    }

    @Override
    public void resumeServer() {
        Instance.setPausedServiceByMonitor(false);
        logger.info("服务已被监控恢复");
    }

    @Override
    public int getActiveCount() {
        int count = 0;
        for (Map<String, Object> status : ServiceStatusManage.getServiceStatus()) {
            Object active = status.get("activeThread");
            // An entry whose activeThread is missing or is not a Number is skipped, so that
            // service adds zero.
            if (active instanceof Number) {
                count += ((Number) active).intValue();
            }
        }
        return count;
    }

    @Override
    public String getActiveStatus() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> status : ServiceStatusManage.getServiceStatus()) {
            // Lines are joined with <br/> for HTML display. The total comes from a second read of
            // the status, so it can differ from the listed values.
            sb.append(status.get("serviceName")).append(" active: ").append(status.get("activeThread")).append("<br/>");
        }
        return sb.append("total active: ").append(getActiveCount()).toString();
    }

    @Override
    public void stopServer(int timeout) {
        waitAndExit(timeout);
    }

    @Override
    public void GracefulStopServer(int waitSeconds) {
        // Seconds are widened to long before multiplying, so 3 becomes 3000 ms without int
        // overflow.
        waitAndExit(waitSeconds * 1000L);
    }

    private void waitAndExit(long timeoutMs) {
        pauseServer();
        new Thread(() -> {
            long deadline = System.currentTimeMillis() + timeoutMs;
            try {
                // 让当前请求的响应先返回
                Thread.sleep(200);
                while (getActiveCount() > 0 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            logger.warn("服务停止，活动请求数：" + getActiveCount());
            // The exit runs in every case: when requests have drained, when the deadline has
            // passed, or after an interrupt.
            System.exit(0);
        }, "ServerManager-stopServer").start();
    }
}
