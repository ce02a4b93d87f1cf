/*
 * The three alarm states, one of them for insufficient data.
 */
package kd.bos.ha.watch.alarm;

public enum AlarmState {
    INSUFFICIENT_DATA,
    OK,
    ALARM
}
