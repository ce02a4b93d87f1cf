/*
 * Starts the WatchServer with seven alarms on test metrics, feeds points through HaWatchSender and
 * reads the Logger output copied from System.err into LOG. The static block must run first: it
 * tees stderr and sets the monitor properties before the test starts the server. Each alarm has
 * period 10 s, two evaluation periods, Max greater than 100, the global Logger action for ALARM
 * and its own Logger for OK; hot, silent, repeat, few, mixed, calm and away watch metrics a, s, s,
 * f, m, c and n.
 */
package kd.bos.ha.watch.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.ha.watch.reporter.HaWatchSender;
import kd.bos.metric.reporter.cloudmetric.measurements.Measure;

/**
 * Data sent through HaWatchSender, evaluated by WatchServer every second (ha.monitor.config.interval),
 * runs the Logger actions. One alarm per rule: a state after evaluationPeriods equal periods, OK only after ALARM,
 * the silent period, the time window.
 */
class WatchServerTest {

    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        // Every byte written to stderr is kept in LOG and still passed on to the real stderr.
        System.setErr(new PrintStream(new FilterOutputStream(System.err) {
            @Override
            public void write(int b) throws IOException {
                LOG.write(b);
                out.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // timeFm and timeTo are both two hours from now, and the away alarm is expected never to
        // log during the test.
        String away = LocalTime.now().plusHours(2).format(DateTimeFormatter.ofPattern("HH:mm"));
        System.setProperty("ha.mc.config.init", "true");
        System.setProperty("ha.monitor.config.enable", "true");
        System.setProperty("ha.monitor.config.interval", "1");
        System.setProperty("ha.monitor.config.actionList", "[{\"name\":\"log\",\"actionType\":\"Logger\",\"state\":\"ALARM\"}]");
        System.setProperty("ha.monitor.config.alarmList", "[" + alarm("hot", "a", 300, "") + "," + alarm("silent", "s", 300, "")
                + "," + alarm("repeat", "s", 0, "") + "," + alarm("few", "f", 0, "") + "," + alarm("mixed", "m", 0, "") + ","
                + alarm("calm", "c", 0, "") + "," + alarm("away", "n", 0, ",\"timeFm\":\"" + away + "\",\"timeTo\":\"" + away + "\"") + "]");
    }

    private static String alarm(String name, String metric, int silent, String more) {
        return "{\"name\":\"" + name + "\",\"category\":\"test\",\"metricName\":\"" + metric + "\",\"period\":10,"
                + "\"evaluationPeriods\":2,\"statistic\":\"Max\",\"comparisonOperator\":\"GT\",\"threshold\":100,\"unit\":\"Count\","
                + "\"silentPeriod\":" + silent + more + ",\"actionRefs\":[\"Logger\"],"
                + "\"actions\":[{\"name\":\"back\",\"actionType\":\"Logger\",\"state\":\"OK\"}]}";
    }

    @Test
    void alarmAndRecoveryAreLoggedByTheRulesOfEachAlarm() throws Exception {
        WatchServer.getInstance().start();
        HaWatchSender sender = new HaWatchSender();
        long k = System.currentTimeMillis();
        // k-12000 and k-2000 fall in two periods: f has one point only, m is 150 then 50, c stays
        // at 50, and a, s and n are 150 twice.
        List<Measure> first = new ArrayList<>(List.of(measure("f", 150, k - 2000), measure("m", 150, k - 12000),
                measure("m", 50, k - 2000), measure("c", 50, k - 12000), measure("c", 50, k - 2000)));
        for (String metric : new String[] {"a", "s", "n"}) {
            first.addAll(List.of(measure(metric, 150, k - 12000), measure(metric, 150, k - 2000)));
        }
        assertTrue(sender.send(first));
        await(message("[hot]发生告警", "150.0个,150.0个"), 1, 5000);

        Thread.sleep(2500);
        // a drops to 50 in two later periods, which recovers hot; one more 150 for s logs repeat
        // again, while silent on the same metric stays quiet within its 300 s silent period.
        sender.send(List.of(measure("a", 50, k + 8000), measure("a", 50, k + 18000), measure("s", 150, k + 8000)));
        await(message("告警[hot]已恢复", "50.0个,50.0个"), 1, 25000);
        await("LoggerSpi:[repeat]发生告警", 2, 15000);
        Thread.sleep(1500);
        // Evaluation runs every second, so these counts show each alarm and recovery is logged
        // once, not once per pass.
        assertEquals(1, count("LoggerSpi:[hot]发生告警"));
        assertEquals(1, count("LoggerSpi:告警[hot]已恢复"));
        assertEquals(1, count("LoggerSpi:[silent]"));
        for (String quiet : new String[] {"few", "mixed", "calm", "away"}) {
            // The other four never log: too few periods, mixed periods, OK never preceded by
            // ALARM, and outside the time window.
            assertEquals(0, count("alarmName:" + quiet + ",state:"), log());
        }
    }

    private static Measure measure(String metric, double value, long timestamp) {
        return new Measure("test", metric, Map.of("appName", "app1", "clusterName", "c1", "clientIp", "10.0.0.1"), timestamp, value);
    }

    private static String message(String state, String values) {
        return "LoggerSpi:" + state + "\n集群: c1\n应用: app1\n节点: 10.0.0.1\n指标: a\n阈值: 最大>100.0个\n数据: [" + values + "]";
    }

    private static String log() {
        return LOG.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text) {
        // With limit -1 trailing empty parts are kept, so parts minus one is the match count:
        // "xAyA" split on A gives three parts, two matches.
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    /**
     * Polls every 100 ms until text has appeared the given number of times or ms passes, then
     * fails with the whole log.
     */
    private static void await(String text, int times, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (count(text) < times && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(count(text) >= times, text + " not logged " + times + " times:\n" + log());
    }
}
