// Stand-in for the platform class kd.bos.util.JmxUtils: reads an MBean attribute from this JVM.
package kd.bos.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

public class JmxUtils {

    /** null when the MBean or its attribute is absent */
    public static Object getAtt(String objectName, String attribute) {
        try {
            return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
        } catch (Exception e) {
            return null;
        }
    }
}
