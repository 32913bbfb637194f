package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** Progress sync across two devices of one account, through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/** One device: its own counter state and device id, the same signed-in account. */
	private static MainActivity device(int taps) {
		prefs().edit().remove("tasbeeh").remove("deviceId").commit();
		ActivityController<MainActivity> controller = open();
		for (int i = 0; i < taps; i++) click(controller.get(), "Tap");
		click(controller.get(), "Progress");
		return controller.get();
	}

	private static void sync(Activity app, String expected) throws Exception {
		click(app, "Sync");
		waitFor(() -> !screen(app).contains("Syncing…"));
		waitFor(app, expected);
	}

	@Test public void eachDeviceSeesTheTotalOfAllDevicesOnceAndAFailureIsShown() throws Exception {
		find(device(0), "Sign in to sync");
		signIn("hana@example.com");
		sync(device(3), "All devices\nToday: 3\nSessions: 0\nStreak: 1 days");
		MainActivity second = device(2);
		sync(second, "All devices\nToday: 5\n");
		sync(second, "All devices\nToday: 5\n");
		find(second, "Today: 2");
		assertEquals(2, new Tasbeeh(prefs().getString("tasbeeh", "")).todayStats()[0]);
		Backend.stop();
		try {
			sync(second, "Sync failed. Please try again.");
		} finally {
			Backend.start();
		}
	}
}
