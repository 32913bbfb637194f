/*
 * Checks MainActivity end to end under Robolectric with the Ui helpers: setup, the widget's
 * open-prayers request, and each counter mode, including undo across a set boundary and targets
 * that stop the count. The tests then read the stored "tasbeeh" preference back into a Tasbeeh to
 * check history and daily totals. They also cover progress, the saved list order, the navigation
 * drop and switching languages with layout direction. pick and tap drive the latest dialog and the
 * big counter button.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job of the tasbeeh side, through MainActivity as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The item is the list position in the latest dialog, for example Tasbeeh.SINGLE in the mode
	 * list.
	 */
	private static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void tap(Activity app, int times) {
		for (int i = 0; i < times; i++) click(app, "Tap");
	}

	@Test public void startsWithSetupThenTheCounterAndOpensPrayersOnRequest() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity app = controller.get();
		// The refresh job that onCreate schedules is pending, looked up by its id.
		assertNotNull(context().getSystemService(JobScheduler.class).getPendingJob(4182));
		click(app, "हिन्दी");
		assertEquals("hi", prefs().getString("uiLanguage", ""));
		click(app, "जारी रखें");
		Intent account = shadowOf(app).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
		assertTrue(account.getBooleanExtra("setup", false));
		// Pausing, delivering the result, then resuming runs onActivityResult before onResume's
		// render, so the Hindi counter appears.
		controller.pause();
		shadowOf(app).receiveResult(account, Activity.RESULT_CANCELED, null);
		controller.resume();
		find(app, "तस्बीह");
		find(app, "टैप");
		// onNewIntent switches the tab, and the pause and resume that follow trigger the render.
		controller.newIntent(new Intent(app, MainActivity.class).putExtra(PrayerWidget.OPEN_PRAYERS, true));
		controller.pause().resume();
		find(app, "नमाज़");
		// A launch that starts with the flag opens on prayers directly.
		MainActivity widgetOpened = Robolectric.buildActivity(MainActivity.class,
			new Intent(context(), MainActivity.class).putExtra(PrayerWidget.OPEN_PRAYERS, true)).setup().get();
		find(widgetOpened, "मेरा स्थान इस्तेमाल करें");
	}

	@Test public void afterSalahCountsThreeSetsUndoesAcrossOneAndCompletes() {
		MainActivity app = open().get();
		// With auto-advance on, the 33rd tap moves to set 2 by itself.
		click(app, "Auto-advance");
		tap(app, 33);
		find(app, "Alhamdulillah");
		find(app, "Set 2 of 3");
		// Undo steps back across the boundary to 32 in set 1.
		click(app, "Undo");
		find(app, "32 / 33");
		find(app, "Set 1 of 3");
		tap(app, 1);
		assertTrue(shadowOf(context().getSystemService(Vibrator.class)).isVibrating());
		tap(app, 33);
		// 1 more tap ends set 1 (33), and 33 end set 2. Of these 40 taps only 34 count in the
		// final set, so the total is 33 + 33 + 34 = 100.
		tap(app, 40);
		find(app, "34 / 34");
		click(app, "Complete");
		Tasbeeh saved = new Tasbeeh(prefs().getString("tasbeeh", ""));
		assertEquals(1, saved.history.length());
		assertEquals(100, saved.history.optJSONObject(0).optInt("total"));
		assertArrayEquals(new int[]{100, 1, 1}, saved.todayStats());
		find(app, "0 / 33");
	}

	@Test public void counterSurvivesARestart() {
		ActivityController<MainActivity> first = open();
		tap(first.get(), 5);
		first.pause().stop().destroy();
		find(open().get(), "5 / 33");
	}

	@Test public void singleDhikrTakesATypedNameAndTarget() {
		MainActivity app = open().get();
		click(app, "Mode: After Salah");
		pick(Tasbeeh.SINGLE);
		type(app, "Or type a name", "Ya Rahman");
		type(app, "Target", "3");
		click(app, "Save");
		// Four taps on a target of 3 stop at 3. Raising the target to 5 keeps the 3.
		tap(app, 4);
		find(app, "Ya Rahman");
		find(app, "3 / 3");
		type(app, "Target", "5");
		click(app, "Save");
		find(app, "3 / 5");
		// Another dhikr starts afresh; the taps already made stay counted for the name they were made under.
		click(app, "Choose dhikr");
		// A different name resets the count to 0, but the earlier three taps stay in today's
		// progress.
		pick(3);
		find(app, "Astaghfirullah");
		find(app, "0 / 5");
		tap(app, 2);
		click(app, "Complete");
		click(app, "Saved");
		find(app, "Astaghfirullah");
		find(app, LocalDate.now() + " · 2");
		assertEquals(3, (int) new Tasbeeh(prefs().getString("tasbeeh", "")).progress.counts(LocalDate.now()).get("Ya Rahman"));
	}

	@Test public void freeCountHasNoTarget() {
		MainActivity app = open().get();
		click(app, "Mode: After Salah");
		pick(Tasbeeh.FREE);
		// Free count shows just the number, and with no next set the button reads "Complete".
		tap(app, 150);
		find(app, "150");
		find(app, "Complete");
	}

	@Test public void customRoutineCountsTheChosenDhikrsInOrder() {
		MainActivity app = open().get();
		click(app, "Mode: After Salah");
		pick(Tasbeeh.CUSTOM);
		click(app, "Choose dhikrs in order");
		// Ticking item 4 and then item 1 sets the routine order, so La ilaha illallah is counted
		// first.
		pick(4);
		pick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		type(app, "Target of each set", "2");
		click(app, "Save");
		find(app, "La ilaha illallah");
		tap(app, 2);
		click(app, "Next set");
		find(app, "Alhamdulillah");
		find(app, "Set 2 of 2");
		tap(app, 2);
		click(app, "Complete");
		click(app, "Saved");
		find(app, "Custom routine");
		// Two sets of 2 taps give a saved total of 4.
		find(app, LocalDate.now() + " · 4");
	}

	@Test public void progressShowsTodayAndTheEditableGoal() {
		MainActivity app = open().get();
		tap(app, 3);
		click(app, "Progress");
		find(app, "Today: 3");
		find(app, "SubhanAllah: 3");
		find(app, "Streak: 1 days");
		type(app, "Daily goal", "500");
		click(app, "Save");
		find(app, "Daily goal: 3 / 500");
	}

	@Test public void savedListsTheNewestSessionFirst() {
		MainActivity app = open().get();
		click(app, "Mode: After Salah");
		pick(Tasbeeh.FREE);
		tap(app, 2);
		click(app, "Complete");
		click(app, "Mode: Free count");
		pick(Tasbeeh.SINGLE);
		tap(app, 1);
		click(app, "Complete");
		click(app, "Saved");
		String screen = screen(app);
		// The single session of 1 must come before the earlier free session of 2, and both are
		// saved under SubhanAllah.
		assertTrue(screen, screen.endsWith("SubhanAllah\n" + LocalDate.now() + " · 1\nSubhanAllah\n"
			+ LocalDate.now() + " · 2\n"));
	}

	/**
	 * Finds a navigation icon by its content description.
	 */
	private static View icon(Activity app, String tab) {
		for (View view : views(app))
			if (view instanceof ImageButton && tab.equals(view.getContentDescription())) return view;
		throw new AssertionError(tab);
	}

	@Test public void theDropLandsOnTheLastTappedTab() {
		MainActivity app = open().get();
		View progress = icon(app, "Progress"), tasbeeh = icon(app, "Tasbeeh");
		progress.performClick();
		tasbeeh.performClick();
		views(app);
		// Only the last tapped tab stays raised, and the first one is back at 0.
		assertTrue(tasbeeh.getTranslationY() < 0);
		assertEquals(0f, progress.getTranslationY(), 0f);
	}

	@Test public void urduTranslatesAndLaysOutRightToLeft() {
		MainActivity app = open().get();
		click(app, "Language");
		// Item 3 is Urdu, which turns the root right to left. Item 1, Hindi, turns it back.
		pick(3);
		find(app, "تسبیح");
		find(app, "ٹیپ");
		assertEquals(View.LAYOUT_DIRECTION_RTL, ((android.view.ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0).getLayoutDirection());
		click(app, "زبان");
		pick(1);
		find(app, "प्रगति");
		assertEquals(View.LAYOUT_DIRECTION_LTR, ((android.view.ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0).getLayoutDirection());
	}
}
