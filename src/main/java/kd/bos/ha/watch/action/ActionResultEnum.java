package kd.bos.ha.watch.action;

/**
 * The three possible outcomes of an action run: success, error or ignored.
 */
public enum ActionResultEnum {
    Success,
    Error,
    Ignore
}
