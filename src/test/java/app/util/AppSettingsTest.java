/*
 * Tests the two static alarm helpers without scheduling anything.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The alarm rules: frequency to interval, and the next trigger time. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
	@Test
	public void eachFrequencyHasItsIntervalAndAnyOtherNone() {
		String[] freqs = {"half", "day", "2days", "week", "2weeks", "never", ""};
		long[] days = {0, 1, 2, 7, 14, 0, 0};
		for (int i = 0; i < freqs.length; i++) {
			// half is the only frequency that is not whole days, so it is compared with
			// INTERVAL_HALF_DAY; never must map to 0.
			long expected = i == 0 ? AlarmManager.INTERVAL_HALF_DAY : days[i] * AlarmManager.INTERVAL_DAY;
			assertEquals(freqs[i], expected, AppSettings.interval(freqs[i]));
		}
	}

	@Test
	public void nextTriggerIsTodayUntilTheTimeHasPassedThenTomorrow() {
		Calendar now = Calendar.getInstance();
		now.set(2026, Calendar.MARCH, 10, 9, 30, 15);
		now.set(Calendar.MILLISECOND, 0);
		long next = AppSettings.nextTrigger("9:45", now.getTimeInMillis());
		// Now is 9:30:15, so 9:45 falls 14 minutes 45 seconds later on the same day.
		assertEquals(14 * 60 * 1000 + 45 * 1000, next - now.getTimeInMillis());
		Calendar tomorrow = Calendar.getInstance();
		// 9:05 has already passed, so the trigger moves to the next day, the 11th, and keeps 9:05.
		tomorrow.setTimeInMillis(AppSettings.nextTrigger("9:5", now.getTimeInMillis()));
		assertEquals(11, tomorrow.get(Calendar.DAY_OF_MONTH));
		assertEquals(9, tomorrow.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, tomorrow.get(Calendar.MINUTE));
	}
}
