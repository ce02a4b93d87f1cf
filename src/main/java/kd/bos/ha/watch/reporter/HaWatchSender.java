/*
 * Feeds metric measures into the HA watch server singleton. The queueing superclass hands batches
 * to doSend, which, while the action monitor is started, converts each Measure into a MetricData
 * and puts it in the server's metric data store. False means the batch was not stored, because
 * monitoring is stopped or a call threw.
 */
package kd.bos.ha.watch.reporter;

import java.util.Collection;
import java.util.Date;

import kd.bos.ha.watch.alarm.MetricData;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.metric.reporter.cloudmetric.measurements.Measure;
import kd.bos.metric.reporter.cloudmetric.measurements.QueueableSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HaWatch metrics sender
 */
public class HaWatchSender extends QueueableSender {

    private static Logger logger;

    static {
        logger = LoggerFactory.getLogger(HaWatchSender.class);
    }

    /**
     * Passed to the one-argument superclass constructor, the same one the queueSize constructor
     * uses, so the default is 50.
     */
    private static int MAX_MEASURES_IN_SINGLE_POST = 50;

    public HaWatchSender() {
        super(MAX_MEASURES_IN_SINGLE_POST);
    }

    public HaWatchSender(int queueSize) {
        super(queueSize);
    }

    public HaWatchSender(int queueSize, int maxCacheTime) {
        super(queueSize, maxCacheTime);
    }

    @Override
    protected boolean doSend(Collection<Measure> measuresToSend) {

        if (!WatchServer.getInstance().getActionMonitor().isStarted()) {
            return false;
        }

        // Measures stored before an exception stay in the store even though the whole call returns
        // false.
        try {
            for (Measure item : measuresToSend) {
                MetricData metricData = getMetricDataFromMeasure(item);
                WatchServer.getInstance().getMetricDataStore().putData(metricData);
            }
            return true;
        } catch (Exception ex) {
            logger.warn(String.format("couldn't send metrics to HAWatch, reason: %s", ex.getMessage()), ex);
            return false;
        }

    }

    private MetricData getMetricDataFromMeasure(Measure m) {
        MetricData metricData = new MetricData();
        metricData.setCategory(m.getCategory());
        metricData.setMetricName(m.getName());
        metricData.setDimensionValues(m.getTags());
        metricData.setTimestamp(new Date(m.getTimestamp()));
        metricData.setValue(m.getValue().doubleValue());
        return metricData;
    }
}
