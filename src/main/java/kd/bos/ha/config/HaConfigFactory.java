/*
 * Picks which shared HaConfig instance to use, depending on whether the MC flag has been set
 * through AbstractJsonParse. Both instances are built when the class loads, so both register their
 * change listeners right away.
 */
package kd.bos.ha.config;

import kd.bos.ha.config.impl.HaMcConfig;
import kd.bos.ha.config.impl.HaMonitorConfig;

public class HaConfigFactory {

    private static HaConfig haMcConfig = new HaMcConfig();
    private static HaConfig haMonitorConfig = new HaMonitorConfig();

    public static HaConfig createHaConfig() {
        // Once the MC flag is set, the monitor-backed config wins; until then, system-property
        // config is returned.
        if (AbstractJsonParse.isMCInitialized()) {
            return haMonitorConfig;
        }
        return haMcConfig;
    }
}
