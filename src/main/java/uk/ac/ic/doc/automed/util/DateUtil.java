package uk.ac.ic.doc.automed.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and clock helpers.
 */
public class DateUtil {

	private DateUtil() {
	}

	public static long getDateAsMillisecs() {
		return System.currentTimeMillis();
	}

	public static Date getDate(long millis) {
		return new Date(millis);
	}

	/** The current date and time as yyyyMMdd-HHmmss, fit for a file or directory name. */
	public static String getDateString() {
		// Local time zone. A new formatter is made each call because SimpleDateFormat is not
		// thread-safe.
		return new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
	}

	/**
	 * The time from the first date to the second as {hours, minutes, seconds}, or null when the
	 * second date is before the first.
	 */
	public static long[] subtractDate(Date from, Date to) {
		// Whole seconds only. For example, 3725500 ms gives 3725 s, which is {1, 2, 5}.
		long secs = (to.getTime() - from.getTime()) / 1000;
		if (secs < 0)
			return null;
		// Hours do not wrap at 24.
		return new long[] {secs / 3600, (secs / 60) % 60, secs % 60};
	}

	/** {hours, minutes, seconds} as HH:MM:SS. */
	public static String getClockRepresentation(long[] hms) {
		// 100 hours or more widens the first field past two digits.
		return String.format("%02d:%02d:%02d", hms[0], hms[1], hms[2]);
	}
}
