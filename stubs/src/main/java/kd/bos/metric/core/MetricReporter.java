// Stand-in for the platform class kd.bos.metric.core.MetricReporter: measures this JVM and reports to the HA watch.
package kd.bos.metric.core;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.ha.watch.reporter.HaWatchSender;
import kd.bos.instance.Instance;
import kd.bos.metric.reporter.cloudmetric.measurements.Measure;
import kd.bos.util.NetAddressUtils;

public class MetricReporter {

    private static ScheduledExecutorService reporter;

    /** every metric.report.interval seconds sends this JVM's heap.used, thread.count and system.load (category jvm) */
    public static synchronized void startHAWatch() {
        if (reporter != null) {
            return;
        }
        HaWatchSender sender = new HaWatchSender();
        int interval = Integer.getInteger("metric.report.interval", 10);
        reporter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MetricReporter-HAWatch");
            t.setDaemon(true);
            return t;
        });
        reporter.scheduleAtFixedRate(() -> sender.send(measure()), interval, interval, TimeUnit.SECONDS);
    }

    public static synchronized void stopHAWatch() {
        if (reporter != null) {
            reporter.shutdownNow();
            reporter = null;
        }
    }

    private static java.util.List<Measure> measure() {
        Map<String, String> tags = new HashMap<>();
        tags.put("appName", Instance.getAppName());
        tags.put("clusterName", Instance.getClusterName());
        tags.put("clientIp", NetAddressUtils.getLocalIpAddress());
        long now = System.currentTimeMillis();
        return Arrays.asList(
                new Measure("jvm", "heap.used", tags, now, ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed()),
                new Measure("jvm", "thread.count", tags, now, ManagementFactory.getThreadMXBean().getThreadCount()),
                new Measure("jvm", "system.load", tags, now, ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()));
    }
}
