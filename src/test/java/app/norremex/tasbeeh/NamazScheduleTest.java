/*
 * Checks NamazSchedule.times, which gives an array of Instants for a place and day, and upcoming,
 * which picks the next prayer from today's and tomorrow's arrays. As these tests use them, index 0
 * is Fajr, 1 sunrise, 3 Asr and 5 Isha.
 */
package app.norremex.tasbeeh;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.LocalDate;

import org.junit.Test;

/** Prayer times: the next prayer across midnight, sunrise skipped, and the Asr school. */
public class NamazScheduleTest {
	private static final LocalDate DAY = LocalDate.of(2026, 3, 10);
	// Lahore
	private static final Instant[] TODAY = NamazSchedule.times(31.52, 74.36, DAY, 0, true),
		TOMORROW = NamazSchedule.times(31.52, 74.36, DAY.plusDays(1), 0, true);

	@Test public void afterIshaTheNextPrayerIsTomorrowsFajr() {
		// One minute after Isha no prayer is left today, so upcoming returns tomorrow's array
		// itself, at index 0.
		NamazSchedule.Upcoming next = NamazSchedule.upcoming(TODAY[5].plusSeconds(60), TODAY, TOMORROW);
		assertSame(TOMORROW, next.schedule);
		assertEquals(0, next.index);
		// At tomorrow's Isha nothing later is left in either array, and upcoming gives null.
		assertNull(NamazSchedule.upcoming(TOMORROW[5], TODAY, TOMORROW));
	}

	@Test public void sunriseIsNotAPrayer() {
		// At the very instant of Fajr, Fajr counts as passed and sunrise at index 1 is skipped, so
		// the next index is 2.
		assertEquals(2, NamazSchedule.upcoming(TODAY[0], TODAY, TOMORROW).index);
	}

	@Test public void hanafiAsrComesAfterShafiAsr() {
		// The last argument false gives the other Asr rule; the Asr in TODAY must fall more than
		// 30 minutes after it.
		Instant shafi = NamazSchedule.times(31.52, 74.36, DAY, 0, false)[3];
		assertTrue(TODAY[3].isAfter(shafi.plusSeconds(1800)));
	}
}
