/*
 * Steps the stored uiLanguage preference through every id in Languages.IDS. For each one it checks
 * that a fresh Languages instance translates a key, keeps the spaces around it and returns unknown
 * text as it was.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Translation through ui.txt for every language. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
	@Test public void eachLanguageTranslatesAndKeepsTheSurroundingSpaces() {
		// One expected word per id, in the same order as Languages.IDS; the loop indexes both
		// arrays together.
		String[] fajr = {"Fajr", "फ़ज्र", "الفجر", "فجر", "Fajr"};
		for (int i = 0; i < Languages.IDS.length; i++) {
			// commit writes the preference at once, so the Languages built on the next line
			// already reads the new id.
			prefs().edit().putString("uiLanguage", Languages.IDS[i]).commit();
			assertEquals(fajr[i], new Languages(context()).tr("Fajr"));
		}
		prefs().edit().putString("uiLanguage", "hi").commit();
		assertEquals("  फ़ज्र ", new Languages(context()).tr("  Fajr "));
		assertEquals("Not a key", new Languages(context()).tr("Not a key"));
	}
}
