/*
 * Checks the four operators at their boundary and that the threshold is scaled by the unit before
 * comparing: 1024 per step for byte units, divided by 100 for Percent.
 */
package kd.bos.ha.watch.alarm;

import static kd.bos.ha.watch.alarm.ComparisonOperator.GE;
import static kd.bos.ha.watch.alarm.ComparisonOperator.GT;
import static kd.bos.ha.watch.alarm.ComparisonOperator.LE;
import static kd.bos.ha.watch.alarm.ComparisonOperator.LT;
import static kd.bos.ha.watch.alarm.ComparisonOperator.eval;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A value (in bytes, as a fraction for Percent) is compared with the threshold taken in the alarm's unit.
 */
class ComparisonOperatorTest {

    @Test
    void comparesTheValueWithTheThresholdInItsUnit() {
        assertTrue(eval(GT, 201, 200, Unit.Count));
        assertFalse(eval(GT, 200, 200, Unit.Count));
        assertTrue(eval(GE, 200, 200, Unit.Count));
        assertFalse(eval(LT, 200, 200, Unit.Count));
        assertTrue(eval(LE, 200, 200, Unit.Count));

        // 1 kilobyte is 1024 bytes, so 1025 is greater and 1024 is not.
        assertTrue(eval(GT, 1025, 1, Unit.Kilobytes));
        assertFalse(eval(GT, 1024, 1, Unit.KilobytesPerSecond));
        assertTrue(eval(GE, 512 * 1024 * 1024, 512, Unit.Megabytes));
        // 2 * 1024 * 1024 stays an int and the factor 1024.0 makes the product a double, so 2^31
        // does not overflow; one byte less is below 2 GB.
        assertTrue(eval(LT, 2 * 1024 * 1024 * 1024.0 - 1, 2, Unit.Gigabytes));

        // 80 percent is 0.8, so 0.81 is above and 0.79 is not.
        assertTrue(eval(GT, 0.81, 80, Unit.Percent));
        assertFalse(eval(GT, 0.79, 80, Unit.Percent));
    }
}
