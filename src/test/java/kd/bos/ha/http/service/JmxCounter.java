package kd.bos.ha.http.service;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * A platform metric counter as the platform registers it: an MBean with a {@code Count} attribute.
 */
public class JmxCounter {

    public interface CounterMBean {
        long getCount();
    }

    public static void register(String name, long count) throws Exception {
        // A lambda acts as the MBean. StandardMBean with the explicit interface exposes getCount
        // as the Count attribute.
        CounterMBean counter = () -> count;
        // Registering a name twice in one JVM throws, so each name can be used only once per test
        // run.
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(counter, CounterMBean.class), new ObjectName(name));
    }
}
