/*
 * Checks the Tasbeeh counter, built from a JSON string, and the DailyProgress it keeps. The tests
 * cover each mode's set targets, auto-advance, custom selections, and progress rebuilt from saved
 * history and runs when the JSON holds no progress. serialize keeps a snapshot that later taps do
 * not change.
 */
package app.norremex.tasbeeh;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

/** The counter's rules: set targets, auto-advance, taps past a target, custom runs, rebuilt progress. */
public class TasbeehTest {
	private static final LocalDate DAY = LocalDate.of(2026, 3, 1);

	@Test public void afterSalahSplits33_33_34AndEqualSets33ThreeTimes() {
		Tasbeeh counter = new Tasbeeh("{}");
		// Mode 0, the default, splits 100 into sets of 33, 33 and 34.
		assertArrayEquals(new int[]{33, 33, 34}, new int[]{counter.targetAt(0), counter.targetAt(1), counter.targetAt(2)});
		counter.mode = 1;
		assertArrayEquals(new int[]{33, 33, 33}, new int[]{counter.targetAt(0), counter.targetAt(1), counter.targetAt(2)});
	}

	@Test public void autoAdvanceStopsAtTheLastSetAndTapsPastATargetAreIgnored() {
		// In mode 1 with auto on, each filled set moves on to the next.
		Tasbeeh counter = new Tasbeeh("{\"mode\": 1, \"auto\": true}");
		int reached = 0;
		// add returns true when a tap fills a set, here 3 times in 120 taps: at 33, 66 and 99.
		for (int i = 0; i < 120; i++) if (counter.add(DAY)) reached++;
		assertEquals(3, reached);
		assertEquals(2, counter.step());
		// Taps after the last set is full add nothing, so the count stays 33 and the day's total
		// 99.
		assertEquals(33, counter.count());
		assertEquals(99, counter.progress.total(DAY));
		// next files the finished run into history and leaves an empty run.
		counter.next();
		assertEquals(1, counter.history.length());
		assertEquals(0, counter.size());
	}

	@Test public void changingTheCustomSelectionDropsTheRunButTheSameOneKeepsIt() {
		Tasbeeh counter = new Tasbeeh("{}");
		// Picks two entries by index; the run gains one entry for each next.
		counter.selectCustom(List.of(2, 5));
		counter.add(DAY);
		counter.next();
		counter.add(DAY);
		// The same list keeps the run of two entries, and the current name is the second pick's.
		counter.selectCustom(List.of(2, 5));
		assertEquals(2, counter.size());
		assertEquals("Hasbunallahu wa ni'mal wakeel", counter.name());
		// The same entries in another order drop the run and restart at step 0, whose entry is now
		// the 5.
		counter.selectCustom(List.of(5, 2));
		assertEquals(0, counter.size());
		assertEquals(0, counter.step());
		assertEquals("Hasbunallahu wa ni'mal wakeel", counter.name());
	}

	@Test public void progressIsRebuiltFromHistoryAndRunsWhenNoneIsSaved() {
		// History gives 40 on the 28th and 60 on the 1st, and the run adds one tap of Ya Latif, so
		// the 1st totals 61 with one session.
		Tasbeeh counter = new Tasbeeh("{\"history\": [{\"name\": \"After Salah\", \"day\": \"2026-03-01\","
			+ " \"days\": {\"2026-02-28\": 40, \"2026-03-01\": 60}}],"
			+ " \"run2\": [{\"day\": \"2026-03-01\", \"step\": 0}], \"name2\": \"Ya Latif\"}");
		assertEquals(40, counter.progress.total(DAY.minusDays(1)));
		assertEquals(61, counter.progress.total(DAY));
		assertEquals(1, (int) counter.progress.counts(DAY).get("Ya Latif"));
		assertEquals(1, counter.progress.sessions(DAY));
		// The string is taken before the extra tap, so the reloaded counter still totals 61.
		String saved = counter.serialize();
		counter.add(DAY);
		assertEquals(61, new Tasbeeh(saved).progress.total(DAY));
	}
}
