/*
 * Checks the alert mode on the Prayers tab, and PrayerAlerts.onReceive, which posts a notification
 * for a prayer-time alarm. The delivery test needs real prayer times close to the current moment.
 * prayerBetween therefore searches for a place where a prayer began a chosen number of minutes ago
 * and stores it as a manual location. Each test runs with the notification permission granted and
 * reads posted notifications through the shadow manager.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Prayer alerts: the mode and test button on the prayers tab, and the alarm's delivery rules. */
@RunWith(RobolectricTestRunner.class)
public class PrayerAlertsTest {
	private ShadowNotificationManager notifications;

	@Before public void allowNotifications() {
		shadowOf(context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		notifications = shadowOf(context().getSystemService(NotificationManager.class));
	}

	/** Stores a place, in UTC, where a prayer began between the given minutes ago; returns its time. */
	private static long prayerBetween(int fromMinutes, int toMinutes) {
		// Scans latitude 21.4 from longitude -180 to 180 in 0.05 degree steps. For
		// prayerBetween(2, 14) it returns the first prayer that began more than 2 and less than 14
		// minutes before now.
		Instant now = Instant.now();
		LocalDate today = now.atZone(ZoneOffset.UTC).toLocalDate();
		for (double lon = -180; lon < 180; lon += .05)
			for (int day = -1; day <= 1; day++) {
				Instant[] times = NamazSchedule.times(21.4, lon, today.plusDays(day), 0, true);
				// Index 1, sunrise, and null entries are skipped.
				for (int i = 0; i < times.length; i++)
					if (i != 1 && times[i] != null && times[i].isBefore(now.minusSeconds(fromMinutes * 60L))
							&& times[i].isAfter(now.minusSeconds(toMinutes * 60L))) {
						// The zone is UTC to match the dates the search used, and the mode is Beep
						// so a delivery has a mode to sound.
						prefs().edit().putLong("lat", Double.doubleToRawLongBits(21.4))
							.putLong("lon", Double.doubleToRawLongBits(lon)).putLong("locatedAt", 1)
							.putBoolean("manualLocation", true).putString("manualZone", "UTC")
							.putInt(PrayerAlerts.MODE, PrayerAlerts.BEEP).commit();
						return times[i].toEpochMilli();
					}
			}
		// Fails the test when no longitude gives a prayer in the window.
		throw new AssertionError("No prayer in that window");
	}

	private static void deliver(long time) {
		// Calls the receiver directly with the alert action and the prayer's epoch milliseconds as
		// the time extra.
		new PrayerAlerts().onReceive(context(), new Intent(context(), PrayerAlerts.class)
			.setAction("app.norremex.tasbeeh.PRAYER_ALERT").putExtra("time", time));
	}

	@Test public void theTabSetsTheModeSchedulesAndTestsBeepAndAzan() throws Exception {
		paid();
		MainActivity app = open().get();
		click(app, "Prayers");
		type(app, "Search city", "Doha");
		click(app, "Search");
		click(app, "Doha, Qatar");
		click(app, "Beep");
		// Tapping Beep stores the mode and schedules the next alarm in the future.
		assertEquals(PrayerAlerts.BEEP, prefs().getInt(PrayerAlerts.MODE, 0));
		AlarmManager alarms = context().getSystemService(AlarmManager.class);
		long when = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
		assertTrue(when > System.currentTimeMillis());
		click(app, "Test alert");
		// The test alert's text names the current mode; after Azan is chosen, the first
		// notification reads Azan.
		assertEquals("Beep", notifications.getAllNotifications().get(0).extras.getString("android.text"));
		click(app, "Azan");
		click(app, "Test alert");
		assertEquals("Azan", notifications.getAllNotifications().get(0).extras.getString("android.text"));
		click(app, "Off");
		// Off removes the pending alarm.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test public void anAlarmAtItsPrayerPostsOnceAndNeverLateOrWithoutPaidAccess() throws Exception {
		// Found before paid() writes its record; a prayer 16 to 40 minutes old is too late to
		// alert.
		long late = prayerBetween(16, 40);
		paid();
		deliver(late);
		assertEquals(0, notifications.size());
		// A prayer 2 to 14 minutes old posts one notification.
		long time = prayerBetween(2, 14);
		deliver(time);
		assertEquals(1, notifications.size());
		context().getSystemService(NotificationManager.class).cancelAll();
		// The same time delivered again posts nothing, and neither does a time one minute later.
		deliver(time);
		assertEquals(0, notifications.size());
		deliver(time + 60_000);
		assertEquals(0, notifications.size());
		// With the last-alert record removed, only the missing paid-access cache keeps the third
		// delivery silent.
		prefs().edit().remove("lastPrayerAlert").commit();
		account().edit().remove("paid-access-cache").commit();
		deliver(time);
		assertEquals(0, notifications.size());
	}
}
