package kd.bos.ha.watch.data;

/**
 * 告警状态历史（ZKMetaStore 只写日志，不保存）
 */
public class AlarmStateHistory {
}
