/*
 * The measurement units for alarm values, each with a display label. Time units and counts take
 * their label from the bos-ha resource bundle, while byte sizes, rates and percent use fixed text.
 */
package kd.bos.ha.watch.alarm;

import kd.bos.util.resource.Resources;

public enum Unit {
    Seconds(Resources.getString("秒","Unit_0","bos-ha")),
    Microseconds(Resources.getString("微秒","Unit_1","bos-ha")),
    Milliseconds(Resources.getString("毫秒","Unit_2","bos-ha")),
    Percent("%"),
    Count(Resources.getString("个","Unit_3","bos-ha")),
    Bytes("Byte"),
    Kilobytes("KB"),
    Megabytes("MB"),
    Gigabytes("GB"),
    Terabytes("TB"),
    BytesPerSecond("Byte/s"),
    KilobytesPerSecond("KB/s"),
    MegabytesToSecond("MB/s"),
    GigabytesPerSecond("GB/s"),
    TerabytesPerSecond("TB/s"),
    CountPerSecond(Resources.getString("个/s","Unit_4","bos-ha")),
    None("None");


    private String _desc;

    /**
     * Labels are set once, when the enum class loads.
     */
    Unit(String desc) {
        this._desc = desc;
    }

    public String getDesc() {
        return this._desc;
    }
}
