// Stand-in for the platform class kd.bos.service.lookup.ServiceLookup.
package kd.bos.service.lookup;

import java.util.Arrays;

import kd.bos.instance.Instance;

public class ServiceLookup {

    /** the app name that serves appId */
    public static String getServiceAppId(String appId) {
        String registed = System.getProperty("registedAppIds");
        if (!Instance.isAppSplit() || (registed != null && Arrays.asList(registed.split(",")).contains(appId))) {
            return Instance.getAppName();
        }
        return appId;
    }
}
