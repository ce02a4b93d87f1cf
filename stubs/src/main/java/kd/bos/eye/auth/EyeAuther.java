// Stand-in for the platform's sign-in service kd.bos.eye.auth.EyeAuther: checks monitor.user/monitor.password and locks after 5 failures.
package kd.bos.eye.auth;

import kd.bos.cache.DistributeSessionableCache;

public class EyeAuther {

    private static final int MAX_ERROR_TIMES = 5;

    private static String key(String userName) {
        return "monitor-forbidden-account-" + userName;
    }

    private static int getErrorTimes(String userName) {
        Object times = SessionStore.get().getCache().get(key(userName), userName);
        return times == null ? 0 : Integer.parseInt((String) times);
    }

    public static boolean checkUser(String userName, String password) {
        DistributeSessionableCache cache = SessionStore.get().getCache();
        boolean ok = userName.equals(System.getProperty("monitor.user"))
                && password.equals(System.getProperty("monitor.password"));
        if (!ok) {
            cache.put(key(userName), userName, String.valueOf(getErrorTimes(userName) + 1));
        } else if (!isLocked(userName)) {
            cache.put(key(userName), userName, "0");
        }
        return ok;
    }

    public static boolean isLocked(String userName) {
        return getErrorTimes(userName) >= MAX_ERROR_TIMES;
    }

    public static boolean isForbidden(String userName) {
        return isLocked(userName);
    }

    public static boolean isExpirePassword(String userName) {
        return false;
    }

    public static boolean checkPermission(String userName, String path) {
        return true;
    }
}
