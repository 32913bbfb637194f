/*
 * Checks per-day progress kept in a JSON object keyed by ISO date, where each day holds a sessions
 * number and per-name counts. The tests feed it through add and merge, then read streak, total,
 * sessions and counts for one fixed day.
 */
package app.norremex.tasbeeh;

import static org.junit.Assert.*;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;

/** Daily progress: streaks, merging other devices, and counts that drop to zero. */
public class DailyProgressTest {
	private static final LocalDate TODAY = LocalDate.of(2026, 3, 10);

	/**
	 * Taps fall on the 9th, 8th and 6th. With none yet on the 10th, the streak counts back from
	 * the 9th and reaches 2 before the empty 7th. One tap on the 10th makes it 3.
	 */
	@Test public void aStreakCountsFromYesterdayUntilTodayHasTapsAndStopsAtAGap() {
		DailyProgress progress = new DailyProgress(new JSONObject());
		progress.add("2026-03-09", "SubhanAllah", 5);
		progress.add("2026-03-08", "SubhanAllah", 5);
		progress.add("2026-03-06", "SubhanAllah", 5);
		assertEquals(2, progress.streak(TODAY));
		progress.add("2026-03-10", "Alhamdulillah", 1);
		assertEquals(3, progress.streak(TODAY));
	}

	@Test public void mergeAddsSessionsAndCountsSoMergingTwiceDoubles() throws Exception {
		DailyProgress progress = new DailyProgress(new JSONObject());
		progress.add("2026-03-10", "SubhanAllah", 3);
		JSONObject other = new JSONObject("{\"2026-03-10\": {\"sessions\": 1, \"counts\": {\"SubhanAllah\": 2,"
			+ " \"Allahu Akbar\": 4}}}");
		// Today's total becomes 3 local plus 2 and 4 merged, which is 9. Merging the same object
		// again adds 6 more for 15 and a second session, so merge does not detect a repeat.
		progress.merge(other);
		assertEquals(9, progress.total(TODAY));
		assertEquals(1, progress.sessions(TODAY));
		progress.merge(other);
		assertEquals(15, progress.total(TODAY));
		assertEquals(2, progress.sessions(TODAY));
	}

	@Test public void aCountThatDropsToZeroIsRemoved() {
		DailyProgress progress = new DailyProgress(new JSONObject());
		progress.add("2026-03-10", "SubhanAllah", 1);
		progress.add("2026-03-10", "SubhanAllah", -1);
		assertTrue(progress.counts(TODAY).isEmpty());
		// A count that is already gone does not go negative or come back as a zero entry.
		progress.add("2026-03-10", "SubhanAllah", -1);
		assertTrue(progress.counts(TODAY).isEmpty());
	}
}
