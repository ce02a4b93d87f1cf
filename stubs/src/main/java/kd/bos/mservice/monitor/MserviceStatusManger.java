// Stand-in for the platform class kd.bos.mservice.monitor.MserviceStatusManger: the instance's health, from this JVM's memory and threads.
package kd.bos.mservice.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

public class MserviceStatusManger {

    private static final int MAX_THREADS = 2000;

    private static double heapRatio() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        return (double) heap.getUsed() / max;
    }

    private static double threadRatio() {
        return (double) ManagementFactory.getThreadMXBean().getThreadCount() / MAX_THREADS;
    }

    public static String getHealthItemValue() {
        return String.format("heapUsed:%.1f%%, threadCount:%d", heapRatio() * 100,
                ManagementFactory.getThreadMXBean().getThreadCount());
    }

    /** 0 to 100, lower when memory or threads run short */
    public static double getHealthValue() {
        return Math.max(0, 100 * (1 - Math.max(heapRatio(), threadRatio())));
    }

    public static boolean canResponse() {
        return getHealthValue() > 5;
    }
}
