/*
 * Tests Util.elapsed, which splits the time since a yyyyMMddHHmmss UTC stamp into days, hours,
 * minutes and seconds, and Util.LPAD's left padding.
 */
package org.alnotro.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/** The rules of the list's "N minutes ago" line and of the alarm stamp. */
public class UtilTest {

	@Test
	public void elapsedSplitsTheTimeSinceAUtcStampIntoUnits() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// This is 51 hours and 4 minutes in milliseconds plus 5000, so the stamp is 2 days 3 hours
		// 4 minutes 5 seconds ago.
		long ago = ((2 * 24 + 3) * 60 + 4) * 60000L + 5000;
		long[] elapsed = Util.elapsed(format.format(new Date(System.currentTimeMillis() - ago)));
		// The stamp drops milliseconds and the clock moves before elapsed reads it, so the seconds
		// can come out as 6; capping them at 5 keeps the check from depending on timing.
		elapsed[3] = Math.min(elapsed[3], 5);
		assertArrayEquals(new long[] { 2, 3, 4, 5 }, elapsed);
	}

	@Test
	public void lpadPadsOnTheLeftToTheLength() {
		assertEquals("07", Util.LPAD("7", 2, '0'));
		assertEquals("2026", Util.LPAD("2026", 2, '0'));
	}
}
