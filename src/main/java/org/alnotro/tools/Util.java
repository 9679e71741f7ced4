package org.alnotro.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small string and UTC date helpers shared by the screens and the database.
 */
public class Util {

	public static String nvl(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Each call makes a new format because SimpleDateFormat is not thread-safe. Locale.US keeps
	 * the digits ASCII whatever the device locale is.
	 */
	static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * The current UTC time in the given SimpleDateFormat pattern, e.g. "yyyyMMddHHmmss".
	 */
	public static String getUTCDate(String pattern) {
		return utcFormat(pattern).format(new Date());
	}

	/**
	 * Pads text on the left with pad up to length characters; longer text is returned as it is.
	 */
	public static String LPAD(String text, int length, char pad) {
		StringBuffer sb = new StringBuffer();
		// Nothing is added when text is already length long or longer. For example, ("7", 3, '0')
		// gives "007".
		for (int i = text.length(); i < length; i++) {
			sb.append(pad);
		}
		return sb.append(text).toString();
	}

	/**
	 * The time since a yyyyMMddHHmmss UTC stamp as {days, hours, minutes, seconds}: whole days,
	 * then the hours, minutes and seconds left over.
	 */
	public static long[] elapsed(String date) {
		long seconds;
		try {
			// A stamp in the future gives negative parts, because division truncates toward zero.
			seconds = (System.currentTimeMillis() - utcFormat("yyyyMMddHHmmss").parse(date)
					.getTime()) / 1000;
		} catch (ParseException e) {
			// An unparsable stamp becomes an unchecked exception whose message is the stamp
			// itself.
			throw new IllegalArgumentException(date, e);
		}
		// For example, 90061 seconds gives {1, 1, 1, 1}.
		return new long[] { seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60,
				seconds % 60 };
	}
}
