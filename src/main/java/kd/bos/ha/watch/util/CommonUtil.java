/*
 * Static helpers for alarm values: they format byte counts and percentages as short text, scale
 * unit-qualified numbers back to bytes or fractions, shift dates by seconds, and bucket timestamps
 * into fixed periods.
 */
package kd.bos.ha.watch.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.ha.watch.alarm.Unit;

public class CommonUtil {


	public static String getSizeWithHumanDesc(double size, Unit unit) {

		String desc = "";

		// Units whose ordinal lies between Bytes and Terabytes take this path, and size is read as
		// a raw byte count without scaling by unit, so 1536 gives "1.5KB".
		if (unit.ordinal() >= Unit.Bytes.ordinal()
				&& unit.ordinal() <= Unit.Terabytes.ordinal()) {

			if (size >= 1024 * 1024 * 1024) {
				double i = size / (1024 * 1024 * 1024);
				desc = String.format("%.2fGB", i);
			} else if (size >= 1024 * 1024) {
				double i = size / (1024 * 1024);
				desc = String.format("%.1fMB", i);
			} else if (size >= 1024) {
				double i = size / 1024;
				desc = String.format("%.1fKB", i);
			} else if (size < 1024) {
				if (size <= 0)
					desc = "0Byte";
				else
					desc = String.format("%.0fBytes", size);
			}

		} else {

			// Percent values are fractions, so 0.25 prints as 25.0 followed by the unit's
			// description.
			if (unit == Unit.Percent) {
				desc = String.format("%.1f%s", size * 100, unit.getDesc());
			} else {
				desc = String.format("%.1f%s", size, unit.getDesc());
			}
		}

		return desc;
	}

	public static double getNumberFromHumanSize(double size, Unit unit) {
		double retVal = size;
		switch (unit) {
		case Bytes:
		case BytesPerSecond:
			retVal = size;
			break;
		case Kilobytes:
		case KilobytesPerSecond:
			retVal = size * 1024;
			break;
		case Megabytes:
		case MegabytesToSecond:
			retVal = size * 1024 * 1024;
			break;
		case Gigabytes:
		case GigabytesPerSecond:
			retVal = size * 1024 * 1024 * 1024;
			break;
		case Terabytes:
		case TerabytesPerSecond:
			retVal = size * 1024 * 1024 * 1024 * 1024;
			break;
		case Percent:
			// Undoes the display scaling for percent, so 25 becomes 0.25; unlisted units pass
			// through unchanged.
			retVal = size / 100;
			break;
		default:
			break;
		}
		return retVal;
	}



	public static Date dateAdd(Date date, int addSeconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.SECOND, addSeconds);
		return calendar.getTime();
	}

	// Index of the period-second bucket that the timestamp falls into
	public static long getTimeStampPeriod(Date timestamp, int period) {
		// Clamping keeps the divisor positive; for example, 125000 ms with period 60 gives 125 /
		// 60 = 2.
		if (period <= 1)
			period = 1;
		return (timestamp.getTime() / 1000) / period;
	}


	public static void DebugLog(String msg) {
	}
}
