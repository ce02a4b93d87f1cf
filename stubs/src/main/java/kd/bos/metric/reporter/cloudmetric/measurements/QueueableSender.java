// Stand-in for the platform class kd.bos.metric.reporter.cloudmetric.measurements.QueueableSender: hands measures on in batches.
package kd.bos.metric.reporter.cloudmetric.measurements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class QueueableSender {

    private final int queueSize;

    protected QueueableSender(int queueSize) {
        this.queueSize = queueSize;
    }

    protected QueueableSender(int queueSize, int maxCacheTime) {
        this(queueSize);
    }

    protected abstract boolean doSend(Collection<Measure> measuresToSend);

    /** hands the measures to doSend in batches of the queue size; false when a batch was not taken */
    public boolean send(Collection<Measure> measures) {
        boolean sent = true;
        List<Measure> batch = new ArrayList<>(queueSize);
        for (Measure measure : measures) {
            batch.add(measure);
            if (batch.size() == queueSize) {
                sent &= doSend(batch);
                batch = new ArrayList<>(queueSize);
            }
        }
        if (!batch.isEmpty()) {
            sent &= doSend(batch);
        }
        return sent;
    }
}
