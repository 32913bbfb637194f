/*
 * Checks PaidAccess.isActive against access records written straight into the account store. It
 * also checks AccessRefreshJob, which asks Backend for access and then reschedules prayer alerts.
 * A record holds the server's time and expiry in seconds, plus the wall-clock and elapsed-realtime
 * readings in milliseconds from when it was cached.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The offline paid-access check, and the background job that refreshes it. */
@RunWith(RobolectricTestRunner.class)
public class PaidAccessTest {
	private static final long HOUR = 3_600_000;

	/** A cached access record that is ageMs old, for account, expiring expiresIn seconds after its server time. */
	private static boolean activeWith(String account, long ageMs, long expiresIn) throws Exception {
		// Backdates the record: serverTime is in seconds and marks the server's answer ageMs
		// before now, and both device clocks are moved back by the same age.
		long now = System.currentTimeMillis(), serverTime = (now - ageMs) / 1000;
		AccountActivity.writeSecret(account(), "paid-access-cache", new JSONObject().put("account", account)
			.put("serverTime", serverTime).put("expiresAt", serverTime + expiresIn)
			.put("elapsedAt", SystemClock.elapsedRealtime() - ageMs).put("cachedAt", now - ageMs).toString());
		return PaidAccess.isActive(context());
	}

	@Test public void isActiveNeedsTheSameAccountAFreshRecordAndUnexpiredProjectedTime() throws Exception {
		session();
		assertTrue(activeWith("paid", 0, 3600));
		assertFalse(activeWith("someone-else", 0, 3600));
		// A record 25 hours old is refused although its expiry is 30 hours after its server time,
		// so age alone can fail the check.
		assertFalse(activeWith("paid", 25 * HOUR, 30 * 3600));
		// Two hours offline move the server's time on by two hours, past a one-hour expiry.
		assertFalse(activeWith("paid", 2 * HOUR, 3600));
		// Two hours on, against a three-hour expiry, still leaves one hour, so access holds.
		assertTrue(activeWith("paid", 2 * HOUR, 3 * 3600));
	}

	@Test public void refreshJobChecksAccessThenReschedulesAlertsAndWidgets() throws Exception {
		AccessRefreshJob job = Robolectric.setupService(AccessRefreshJob.class);
		// With no signed-in account the job has nothing to do and returns false at once.
		assertFalse(job.onStartJob(null));
		signIn("idris@example.com");
		paid();
		shadowOf(context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		prefs().edit().putLong("locatedAt", 1).putBoolean("manualLocation", true).putString("manualZone", "Asia/Dubai")
			.putLong("lat", Double.doubleToRawLongBits(25.2)).putLong("lon", Double.doubleToRawLongBits(55.3))
			.putInt(PrayerAlerts.MODE, PrayerAlerts.AZAN).commit();
		// Alerts are scheduled with the paid record written by paid(), so an alarm is pending
		// before the job runs.
		PrayerAlerts.schedule(context());
		AlarmManager alarms = context().getSystemService(AlarmManager.class);
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		// true means the job goes on working, so the test polls until the shadow reports that the
		// job has finished.
		assertTrue(job.onStartJob(null));
		waitFor(() -> shadowOf(job).getIsJobFinished());
		assertFalse(shadowOf(job).getIsRescheduleNeeded());
		// The refresh gets an answer without paid access, so the cached record stops counting and
		// the pending prayer alarm is cancelled.
		assertFalse(PaidAccess.isActive(context()));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		Backend.stop();
		try {
			AccessRefreshJob offline = Robolectric.setupService(AccessRefreshJob.class);
			offline.onStartJob(null);
			waitFor(() -> shadowOf(offline).getIsJobFinished());
			// With Backend down the job asks to be rescheduled; the finally block restarts Backend
			// for later tests.
			assertTrue(shadowOf(offline).getIsRescheduleNeeded());
		} finally {
			Backend.start();
		}
	}
}
