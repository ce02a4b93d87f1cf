/*
 * Threshold comparisons used by alarms, each carrying its symbol as text. eval first converts the
 * threshold to a plain number using its unit via CommonUtil, then compares the value against it as
 * given.
 */
package kd.bos.ha.watch.alarm;

import kd.bos.ha.watch.util.CommonUtil;

public enum ComparisonOperator {

    GT(">"),
    GE(">="),
    LT("<"),
    LE("<=");

    private String _desc;

    ComparisonOperator(String desc) {
        this._desc = desc;
    }

    public String getDesc() {
        return this._desc;
    }

    public static boolean eval(ComparisonOperator comparisonOperator, double value, double threshold, Unit thresUnit) {

        // Only the threshold is scaled by its unit; the value is not converted.
        double threshold2 = CommonUtil.getNumberFromHumanSize(threshold, thresUnit);

        switch (comparisonOperator) {
            case GT:
                return value > threshold2;
            case GE:
                return value >= threshold2;
            case LT:
                return value < threshold2;
            case LE:
                return value <= threshold2;
            default:
                // Unreachable for the four constants, and a null operator already throws
                // NullPointerException at the switch.
                throw new RuntimeException("ComparisonOperator is impossible");
        }
    }
}
