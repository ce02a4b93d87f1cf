/*
 * Repeats the live-edit checks with ha.mc.config.init=true, reusing HaConfigFileTest's helpers and
 * its file setup. Each config text carries both the ha.monitor.config.* keys and contrary
 * ha.watch.* keys, so every assertion shows which set the watch follows. The test ends by stopping
 * the service and waiting until both the monitor and the reporter thread are gone.
 */
package kd.bos.ha.config;

import static kd.bos.ha.config.HaConfigFileTest.alarm;
import static kd.bos.ha.config.HaConfigFileTest.alarmNames;
import static kd.bos.ha.config.HaConfigFileTest.await;
import static kd.bos.ha.config.HaConfigFileTest.watching;
import static kd.bos.ha.config.HaConfigFileTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.ha.HAService;

/**
 * The alarm watch with ha.mc.config.init=true: the monitor's ha.monitor.config.* keys rule (the interval is not raised to
 * 10 s), the ha.watch.* keys are ignored, and live edits have the same effects.
 */
class HaMonitorConfigTest {

    static String config(boolean enable, int interval, String alarms) {
        return "ha.mc.config.init=true\nha.monitor.config.enable=" + enable + "\nha.monitor.config.interval=" + interval
                + "\nha.monitor.config.alarmList=" + alarms + "\nha.monitor.config.actionList=" + HaConfigFileTest.ACTIONS
                + "\nha.watch.monitor=enable=" + !enable + "\\ninterval=30\nha.watch.alarmlist=" + alarm("ignored", "Logger")
                + "\nha.watch.actionlist=" + HaConfigFileTest.ACTIONS + "\n";
    }

    @BeforeAll
    static void configFile() throws Exception {
        // An interval of 1, below 10, is written to show this key set does not raise it.
        HaConfigFileTest.configFile(config(true, 1, alarm("threads", "Logger")));
    }

    @Test
    void theMonitorsSettingsRuleAndTheirLiveEditsTakeEffect() throws Exception {
        HAService service = new HAService();
        service.start();
        HaConfig config = HaConfigFactory.createHaConfig();
        assertTrue(watching(true));
        // Reads back as 1, unlike the ha.watch.* path, which would give 10.
        assertEquals(1, config.getInterval());
        assertEquals(List.of("threads"), alarmNames());

        write(config(false, 1, alarm("threads", "Logger")));
        await(() -> watching(false));

        write(config(true, 2, alarm("heap", "Logger")));
        await(() -> watching(true));
        assertEquals(2, config.getInterval());
        assertEquals(List.of("heap"), alarmNames());

        service.stop();
        await(() -> watching(false));
    }
}
