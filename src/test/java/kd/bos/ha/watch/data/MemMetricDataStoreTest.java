/*
 * Puts test-category points into the store of the WatchServer singleton and reads one statistic
 * back as a map from period start to value. Only metrics named in the alarm list are kept, points
 * older than ten minutes are dropped, and points fall into ten-second periods even though the
 * request asks for five.
 */
package kd.bos.ha.watch.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ha.watch.alarm.MetricData;
import kd.bos.ha.watch.alarm.Statistic;
import kd.bos.ha.watch.server.WatchServer;

/**
 * The store keeps the watched metrics for 10 minutes and gives one statistic per period of 10 s at least.
 */
class MemMetricDataStoreTest {

    static {
        // Set in a static block so it is in place before the field below first gets the
        // WatchServer singleton; x is watched, other is not.
        System.setProperty("ha.watch.alarmlist", "[{\"name\":\"x\",\"category\":\"test\",\"metricName\":\"x\"}]");
    }

    final MetricDataStore store = WatchServer.getInstance().getMetricDataStore();
    /**
     * Now floored to a ten-second boundary, e.g. 1234567 ms gives 1230000, so the offsets below
     * land in known periods.
     */
    final long k = System.currentTimeMillis() / 10000 * 10000;

    @Test
    void givesOneStatisticPerPeriodOfTheWatchedMetrics() {
        // 700 s old, past the ten-minute limit, so it appears in no result.
        put("x", 5, k - 700000);
        // k-25000 and k-22000 share the period from k-30000: Max 3, Min 1, Sum 4, Count 2, Average
        // 2; k-15000 alone fills the period from k-20000.
        put("x", 1, k - 25000);
        put("x", 3, k - 22000);
        put("x", 10, k - 15000);
        put("other", 7, k - 15000);

        Map<Statistic, double[]> expected = Map.of(Statistic.Max, new double[] {3, 10}, Statistic.Min, new double[] {1, 10},
                Statistic.Sum, new double[] {4, 10}, Statistic.Count, new double[] {2, 1}, Statistic.Average, new double[] {2, 10});
        expected.forEach((statistic, values) -> assertEquals(Map.of(k - 30000, values[0], k - 20000, values[1]),
                stats("x", statistic, k - 800000), statistic.name()));
        // Starting at k-20000 leaves out the earlier period.
        assertEquals(Map.of(k - 20000, 10.0), stats("x", Statistic.Max, k - 20000));
        assertNull(stats("other", Statistic.Max, k - 800000));
    }

    private void put(String metric, double value, long timestamp) {
        MetricData data = new MetricData();
        data.setCategory("test");
        data.setMetricName(metric);
        data.setTimestamp(new Date(timestamp));
        data.setValue(value);
        store.putData(data);
    }

    private Map<Long, Double> stats(String metric, Statistic statistic, long from) {
        GetMetricStatisticsRequest request = new GetMetricStatisticsRequest();
        request.setCategory("test");
        request.setMetricName(metric);
        request.setStatistics(statistic);
        // Asking for 5 s still gives ten-second periods, as the expected keys show.
        request.setPeriod(5);
        request.setStartTime(new Date(from));
        Datapoint[] points = store.getMetricData(request);
        if (points == null) {
            return null;
        }
        Map<Long, Double> values = new HashMap<>();
        for (Datapoint point : points) {
            values.put(point.getTimestamp().getTime(), point.getValues());
        }
        return values;
    }
}
