// Stand-in for the platform class kd.bos.metric.reporter.cloudmetric.measurements.Measure: one measured value.
package kd.bos.metric.reporter.cloudmetric.measurements;

import java.util.Map;

public class Measure {

    private final String category;
    private final String name;
    private final Map<String, String> tags;
    private final long timestamp;
    private final Number value;

    public Measure(String category, String name, Map<String, String> tags, long timestamp, Number value) {
        this.category = category;
        this.name = name;
        this.tags = tags;
        this.timestamp = timestamp;
        this.value = value;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /** milliseconds */
    public long getTimestamp() {
        return timestamp;
    }

    public Number getValue() {
        return value;
    }
}
