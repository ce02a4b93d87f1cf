/*
 * The aggregations available for alarm metrics, each with a label from the bos-ha bundle and a
 * default text.
 */
package kd.bos.ha.watch.alarm;

import kd.bos.bundle.BosRes;

public enum Statistic {
    /**
     * Each label is resolved once, when the enum class loads.
     */
    Count(BosRes.get("bos-ha", "Statistic_0", "计数", new Object[0])),
    Average(BosRes.get("bos-ha", "Statistic_1", "平均", new Object[0])),
    Sum(BosRes.get("bos-ha", "Statistic_2", "求和", new Object[0])),
    Min(BosRes.get("bos-ha", "Statistic_3", "最小", new Object[0])),
    Max(BosRes.get("bos-ha", "Statistic_4", "最大", new Object[0]));

    private String _desc;

    Statistic(String desc) {
        this._desc = desc;
    }

    public String getDesc() {
        return this._desc;
    }
}
