/*
 * Plays two devices of one account inside one app by clearing the counter state and device id
 * before each open. It then syncs each device's progress with Backend. The test checks three
 * things: the all-devices total counts each device once, a failed sync shows a message, and
 * signing in as another account drops the first account's totals.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** Progress sync across two devices of one account, through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/** One device: its own counter state and device id, the same signed-in account. */
	private static ActivityController<MainActivity> device(int taps) {
		// Account data lives in its own store, so the sign-in survives while the app starts as a
		// new device.
		prefs().edit().remove("tasbeeh").remove("deviceId").commit();
		ActivityController<MainActivity> controller = open();
		for (int i = 0; i < taps; i++) click(controller.get(), "Tap");
		click(controller.get(), "Progress");
		return controller;
	}

	private static void sync(Activity app, String expected) throws Exception {
		click(app, "Sync");
		// Waits for the in-progress label to go before matching, so text left from an earlier sync
		// is not taken as the new result.
		waitFor(() -> !screen(app).contains("Syncing…"));
		waitFor(app, expected);
	}

	@Test public void eachDeviceSeesTheTotalOfAllDevicesOnceAndAFailureIsShown() throws Exception {
		find(device(0).get(), "Sign in to sync");
		signIn("hana@example.com");
		// Three taps, no finished session and one day of activity.
		sync(device(3).get(), "All devices\nToday: 3\nSessions: 0\nStreak: 1 days");
		ActivityController<MainActivity> controller = device(2);
		MainActivity second = controller.get();
		sync(second, "All devices\nToday: 5\n");
		// A second sync keeps the total at 5, so this device's own 2 are not counted twice.
		sync(second, "All devices\nToday: 5\n");
		find(second, "Today: 2");
		// Syncing leaves the local counter's own day count at 2.
		assertEquals(2, new Tasbeeh(prefs().getString("tasbeeh", "")).todayStats()[0]);
		Backend.stop();
		try {
			sync(second, "Sync failed. Please try again.");
		} finally {
			Backend.start();
		}
		// Another account's sign-in, from the header's Account button, drops the former account's totals.
		click(second, "Account");
		controller.pause();
		// The account screen is built directly while the main activity is paused, as if opened
		// from the header.
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, "Sign out");
		waitFor(account, "Sign in to continue");
		signIn("omar@example.com");
		controller.resume();
		assertFalse(screen(second).contains("All devices"));
		// After the switch only this device's 2 taps make up the new account's total.
		sync(second, "All devices\nToday: 2\n");
	}
}
