/*
 * Checks PrayerPlaces.search over the bundled city table. Case and accents are ignored, an exact
 * name comes before a longer name starting with the query, and at most ten cities come back.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.context;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** City search over the bundled table. */
@RunWith(RobolectricTestRunner.class)
public class PrayerPlacesTest {
	@Test public void exactMatchesComeFirstAccentsAreIgnoredAndTenAtMost() {
		// "MALE" matches Malé exactly, ahead of Malegaon, which only begins with it.
		List<PrayerPlaces.City> found = PrayerPlaces.search(context(), "MALE");
		assertEquals("Malé", found.get(0).name);
		assertEquals("Malegaon", found.get(1).name);
		assertEquals("Düsseldorf", PrayerPlaces.search(context(), "dusseldorf").get(0).name);
		// A single letter matches many cities, yet the list stops at 10.
		assertEquals(10, PrayerPlaces.search(context(), "a").size());
	}
}
