package kd.bos.ha.watch.data;

/**
 * 告警动作历史（ZKMetaStore 只写日志，不保存）
 */
public class AlarmActionHistory {
}
