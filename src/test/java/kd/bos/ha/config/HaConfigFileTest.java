/*
 * Drives the alarm watch through a temporary config file named by the config.file property. Each
 * write replaces the file atomically and reloads it through ConfigurationUtil, and the tests then
 * poll the WatchServer singleton and the JVM's thread list until the watch reflects the new text.
 * The static helpers build the properties text, write it, wait and read back state, and
 * HaMonitorConfigTest reuses them. The second test parses alarm JSON directly to check how
 * actionRefs pull entries from the shared action list.
 */
package kd.bos.ha.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.ha.HAService;
import kd.bos.ha.HaTestSupport;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.util.ConfigurationUtil;

/**
 * The alarm watch set from the ha.watch.* keys of the config file: live edits turn the watch and the reporting off and on,
 * change the interval (10 s at least) and reload the alarms. Then the actionRefs join and the slientPeriod spelling.
 */
class HaConfigFileTest {

    /**
     * The shared action list holds one Logger action fired on the ALARM state; an alarm's
     * actionRefs name it by its actionType, not by its name.
     */
    static final String ACTIONS = "[{\"name\":\"log\",\"actionType\":\"Logger\",\"state\":\"ALARM\"}]";
    static Path file;

    /**
     * The one-alarm array puts ref into actionRefs and carries the alarm's own OK-state action
     * named back, so a parsed alarm lists back first and the joined action second.
     */
    static String alarm(String name, String ref) {
        return "[{\"name\":\"" + name + "\",\"category\":\"jvm\",\"metricName\":\"thread.count\",\"period\":10,"
                + "\"statistic\":\"Max\",\"slientPeriod\":60,\"actionRefs\":[\"" + ref + "\"],"
                + "\"actions\":[{\"name\":\"back\",\"actionType\":\"Logger\",\"state\":\"OK\"}]}]";
    }

    static String config(boolean enable, int interval, String alarms) {
        // The escaped "\\n" writes a literal backslash-n into the file, which the properties
        // loader turns into a newline, so ha.watch.monitor holds the two lines enable=... and
        // interval=...
        return "ha.watch.monitor=enable=" + enable + "\\ninterval=" + interval + "\nha.watch.alarmlist=" + alarms
                + "\nha.watch.actionlist=" + ACTIONS + "\n";
    }

    static void write(String text) throws Exception {
        // The text goes to a temp file in the same directory and is then moved over the target
        // with ATOMIC_MOVE, so the file is never seen half-written; staying in one directory keeps
        // the move on one file system.
        Path tmp = Files.writeString(Files.createTempFile(file.getParent(), "ha", ".tmp"), text);
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
        // The reload is called directly so the new keys are read before the test checks the watch.
        ConfigurationUtil.loadConfigFile();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 seconds, then asserts once more, so a timeout
        // fails on the last observed result.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** the alarm monitor runs, and so does the metric reporter's thread */
    static boolean watching(boolean on) {
        // The reporter is only visible as a live thread named MetricReporter-HAWatch, so its
        // presence is read from every thread the JVM currently has.
        boolean reporting = Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && "MetricReporter-HAWatch".equals(t.getName()));
        // True only when the monitor and the reporter thread both match on; one running without
        // the other gives false.
        return WatchServer.getInstance().getActionMonitor().isStarted() == on && reporting == on;
    }

    static List<String> alarmNames() {
        return WatchServer.getInstance().getMetaStore().getAlarms().stream().map(Alarm::getName).collect(Collectors.toList());
    }

    /** the config file as the launcher loads it */
    static void configFile(String text) throws Exception {
        // Each call creates a fresh directory, so the two test classes never share a config file.
        file = Files.createTempDirectory("ha-config").resolve("ha.properties");
        System.setProperty("config.file", file.toString());
        System.setProperty("monitor.http.port", String.valueOf(HaTestSupport.freePort()));
        write(text);
    }

    @BeforeAll
    static void configFile() throws Exception {
        // The interval written here is 5, below the 10 s floor of the ha.watch.* settings.
        configFile(config(true, 5, alarm("threads", "Logger")));
    }

    @Test
    void liveEditsOfTheFileTurnTheWatchOffAndOnAndReloadIt() throws Exception {
        new HAService().start();
        HaConfig config = HaConfigFactory.createHaConfig();
        assertTrue(watching(true));
        // The 5 from the file reads back as 10, the minimum this set of keys allows.
        assertEquals(10, config.getInterval());
        assertEquals(List.of("threads"), alarmNames());

        write(config(false, 5, alarm("threads", "Logger")));
        await(() -> watching(false));

        write(config(true, 20, alarm("heap", "Logger")));
        await(() -> watching(true));
        // 20 is above the floor and is kept as written.
        assertEquals(20, config.getInterval());
        assertEquals(List.of("heap"), alarmNames());

        // An alarm whose ref is Email matches no actionType and fails to parse, as the second test
        // shows; the loaded list stays as it was, so heap is still the only alarm.
        write(config(true, 20, alarm("bad", "Email")));
        assertEquals(List.of("heap"), alarmNames());
    }

    @Test
    void actionRefsJoinTheActionListByTypeAndAnUnknownRefIsAnError() throws Exception {
        Alarm alarm = AbstractJsonParse.jsonToAlarmList(alarm("threads", "Logger"), ACTIONS).get(0);
        // The JSON key is spelled slientPeriod, and its 60 still reaches getSilentPeriod.
        assertEquals(60, alarm.getSilentPeriod());
        // The alarm's own action back comes first and the joined action log follows it.
        assertEquals(List.of("back", "log"), alarm.getActions().stream().map(Action::getName).collect(Collectors.toList()));
        Action joined = alarm.getActions().get(1);
        // The joined action takes on the alarm's name, category and metric name.
        assertEquals("threads/jvm/thread.count", joined.getAlarmName() + "/" + joined.getCategory() + "/" + joined.getMetricName());
        // Splices two arrays into one: the first loses its closing bracket for a comma and the
        // second loses its opening bracket, giving a two-alarm array.
        List<Alarm> two = AbstractJsonParse.jsonToAlarmList(alarm("a", "Logger").replaceFirst("]$", ",")
                + alarm("b", "Logger").substring(1), ACTIONS);
        // After both alarms are joined, the first one's joined action still names a, so joining
        // the same list entry for b leaves a's action unchanged.
        assertEquals("a", two.get(0).getActions().get(1).getAlarmName());

        // Email matches no actionType in the list, and the parse fails with this exact message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> AbstractJsonParse.jsonToAlarmList(alarm("t", "Email"), ACTIONS));
        assertEquals("Cannot found action:Email in actionlist", e.getMessage());
    }
}
