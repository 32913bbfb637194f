/*
 * Opens the Quran tab, counts the sura rows, then opens the first sura and steps through each
 * translation language with the Language dialog. For each language it checks the edition name, the
 * Arabic text and the translation's last verse. It ends on the hadith list, checking for a
 * reference line.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Quran tab: the sura list, a sura in every language, and the hadith library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Expected last-verse line for each index of Languages.IDS; null marks the language whose
	 * screen must not contain the word Allah at all.
	 */
	private static final String[] LAST_VERSE = {"nor of those who went astray.", "न भटके हुओं के।", null,
		"نہ بھٹکنے والوں کے۔", "na bhatakne walon ke."};

	@Test public void suraListOpensAlFatihaInEachLanguageAndTheHadithLibraryLists() throws Exception {
		MainActivity app = open().get();
		click(app, "Quran");
		waitFor(app, "114. An-Nas");
		int suras = 0;
		for (View view : views(app))
			if (view instanceof TextView && ((TextView) view).getText().toString().matches("(?s)\\d+\\. .*")) suras++;
		assertEquals(114, suras);
		click(app, "1. Al-Fatihah · الفاتحة\nThe Opening");
		for (int language = 0; language < Languages.IDS.length; language++) {
			// Index 0 is the language the sura first opens in, so the dialog is used only from the
			// second language on.
			if (language > 0) {
				click(app, new Languages(app).tr("Language"));
				// Picks the dialog item at the same index, which relies on the dialog listing
				// languages in Languages.IDS order.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(language);
			}
			String screen = screen(app);
			assertTrue(screen, screen.contains(Languages.EDITIONS[language]));
			assertTrue(screen, screen.contains("صِرَاطَ الَّذِينَ أَنْعَمْتَ"));
			assertTrue(screen.contains("بِسْمِ اللَّهِ الرَّحْمَٰنِ الرَّحِيمِ"));
			if (LAST_VERSE[language] == null) assertFalse(screen, screen.contains("Allah"));
			else assertTrue(screen, screen.contains(LAST_VERSE[language]));
		}
		click(app, "Hadith");
		find(app, "Intentions");
		find(app, "Sahih al-Bukhari 7563; Sahih Muslim 2694");
	}
}
