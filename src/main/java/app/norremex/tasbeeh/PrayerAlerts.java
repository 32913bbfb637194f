/*
 * Keeps one pending alarm for the next prayer start and turns its delivery into a notification.
 * schedule computes the next time from stored location and method settings and arms or cancels the
 * alarm. onReceive checks that a fired alarm is recent, not yet shown and still the expected
 * prayer, posts it, then always schedules again so each delivery arms the next. Alarms need a
 * non-OFF mode, notification permission, location permission or a manual location, a stored
 * location and active paid access.
 */
package app.norremex.tasbeeh;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;

/** Schedules the next prayer-start alarm. It reads local settings only and never starts location work. */
public final class PrayerAlerts extends BroadcastReceiver {
  static final int OFF = 0, BEEP = 1, AZAN = 2;
  static final String MODE = "prayerAlertMode";
  private static final String FIRE = "app.norremex.tasbeeh.PRAYER_ALERT", WHEN = "time";
  /**
   * Tests use their own id so they never replace a real prayer notification.
   */
  private static final int NOTIFICATION_ID = 201, TEST_ID = 202;
  private static final long MAX_LATE_MS = Duration.ofMinutes(15).toMillis();

  @Override public void onReceive(Context context, Intent intent) {
    var prefs = preferences(context);
    int mode = prefs.getInt(MODE, OFF);
    if (FIRE.equals(intent.getAction()) && mode != OFF && allowed(context)) {
      long alarmAt = intent.getLongExtra(WHEN, 0), now = System.currentTimeMillis();
      // An alarm for 12:00 delivered at 12:10 is shown, at 12:16 it is too late; a time equal to
      // lastPrayerAlert was already shown, so duplicates are skipped.
      if (alarmAt > 0 && now >= alarmAt && now - alarmAt <= MAX_LATE_MS
          && prefs.getLong("lastPrayerAlert", 0) != alarmAt) {
        // Recomputing from one millisecond before alarmAt gives this same prayer only if the
        // settings still produce it; after a location or method change the old alarm stays silent.
        var current = nextPrayer(context, prefs, Instant.ofEpochMilli(alarmAt - 1));
        if (current != null && current.time.toEpochMilli() == alarmAt) {
          var languages = new Languages(context);
          // The time is recorded only when the notification was actually posted.
          if (post(context, mode, NOTIFICATION_ID, languages.tr(NamazSchedule.LABELS[current.index]),
              languages.tr("It is time to pray.")))
            prefs.edit().putLong("lastPrayerAlert", alarmAt).apply();
        }
      }
    }
    // Runs for every broadcast, matching or not, so the next alarm is always armed again.
    schedule(context);
  }

  static boolean allowed(Context context) {
    // From API 33 the notification permission is required; on every version the app's
    // notifications must not be blocked.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  static boolean exactAllowed(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
  }

  static void schedule(Context context) {
    var prefs = preferences(context);
    var alarms = context.getSystemService(AlarmManager.class);
    var enabled = prefs.getInt(MODE, OFF) != OFF && allowed(context);
    var next = enabled ? nextPrayer(context, prefs, Instant.now()) : null;
    if (next == null) {
      // Request code 82 and the FIRE action identify the one alarm; FLAG_NO_CREATE looks it up
      // without creating it, so nothing is cancelled when none exists.
      var old = PendingIntent.getBroadcast(context, 82, alarmIntent(context), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
      if (old != null) alarms.cancel(old);
      return;
    }
    long when = next.time.toEpochMilli();
    // Extras do not take part in PendingIntent matching, so FLAG_UPDATE_CURRENT replaces the
    // stored time on the same alarm rather than adding a second one.
    var operation = PendingIntent.getBroadcast(context, 82, alarmIntent(context).putExtra(WHEN, when),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    if (exactAllowed(context)) {
      try {
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, operation);
        return;
      } catch (SecurityException ignored) {
        // The system can revoke exact alarms between checking and scheduling.
      }
    }
    // Used when exact alarms are not permitted or were just revoked; deliveries more than 15
    // minutes late are then dropped by onReceive.
    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, operation);
  }

  private static Intent alarmIntent(Context context) {
    return new Intent(context, PrayerAlerts.class).setAction(FIRE);
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("norremex", Context.MODE_PRIVATE);
  }

  private static NamazSchedule.Upcoming nextPrayer(Context context, SharedPreferences prefs, Instant now) {
    var granted = prefs.getBoolean("manualLocation", false)
        || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    // locatedAt of 0 means no position was ever stored, so the default 0.0 coordinates below are
    // never used alone.
    if (!granted || prefs.getLong("locatedAt", 0) == 0 || !PaidAccess.isActive(context)) return null;
    var zone = PrayerPlaces.zone(prefs);
    var today = now.atZone(zone).toLocalDate();
    double latitude = Double.longBitsToDouble(prefs.getLong("lat", 0));
    double longitude = Double.longBitsToDouble(prefs.getLong("lon", 0));
    int method = prefs.getInt("method", 0);
    boolean hanafi = prefs.getBoolean("hanafi", true);
    // Yesterday's, today's and tomorrow's times, by the date of now in the stored zone, give
    // upcoming candidates on both sides of midnight.
    return NamazSchedule.upcoming(now, new Instant[][] {
        NamazSchedule.times(latitude, longitude, today.minusDays(1), method, hanafi),
        NamazSchedule.times(latitude, longitude, today, method, hanafi),
        NamazSchedule.times(latitude, longitude, today.plusDays(1), method, hanafi) });
  }

  static void test(Context context, int mode) {
    var languages = new Languages(context);
    // Posts at once, skipping the paid-access and location checks that scheduling needs.
    post(context, mode, TEST_ID, languages.tr("Prayer alert test"),
        languages.tr(mode == AZAN ? "Azan" : "Beep"));
  }

  private static boolean post(Context context, int mode, int id, String title, String text) {
    if (!allowed(context)) return false;
    var manager = context.getSystemService(NotificationManager.class);
    // Each mode gets its own channel because a channel's sound is fixed once it exists; creating
    // an existing channel again only updates its name.
    String channelId = mode == AZAN ? "prayer-alert-azan" : "prayer-alert-beep";
    var languages = new Languages(context);
    var channel = new NotificationChannel(channelId,
        languages.tr("Prayer alerts") + " (" + languages.tr(mode == AZAN ? "Azan" : "Beep") + ")",
        NotificationManager.IMPORTANCE_HIGH);
    channel.setSound(new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(context.getPackageName()).appendPath("raw")
            .appendPath(mode == AZAN ? "prayer_azan" : "prayer_beep").build(),
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    manager.createNotificationChannel(channel);
    var open = PendingIntent.getActivity(context, 83,
        new Intent(context, MainActivity.class).putExtra("app.norremex.tasbeeh.OPEN_PRAYERS", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    manager.notify(id, new Notification.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_prayer_alert).setContentTitle(title).setContentText(text)
        .setCategory(Notification.CATEGORY_REMINDER).setAutoCancel(true).setContentIntent(open).build());
    return true;
  }
}
