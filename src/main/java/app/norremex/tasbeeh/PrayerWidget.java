/*
 * Renders the prayer-times home-screen widget in five styles, each bound to its own provider
 * class, and keeps them current with one shared alarm. Platform callbacks and the refresh,
 * time-zone and time-changed broadcasts all lead to refresh. refresh renders each style that has
 * placed instances, pushes the views, and schedules the alarm for the earliest refresh instant any
 * of them returned. render reads location, calculation method and school from the shared
 * preferences, computes three days of times through NamazSchedule, and highlights and counts down
 * to the upcoming prayer. preview reuses render for a copy shown inside the app that cannot be
 * tapped.
 */
package app.norremex.tasbeeh;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class PrayerWidget extends AppWidgetProvider {
    /**
     * Extra set to true on the intent that render attaches to a tap on the widget root to open
     * MainActivity.
     */
    static final String OPEN_PRAYERS = "app.norremex.tasbeeh.OPEN_PRAYERS";
    private static final String REFRESH =
            "app.norremex.tasbeeh.REFRESH_WIDGET";
    /**
     * The same index i is used for TIMES, NAMES, NamazSchedule.LABELS and each day's time array,
     * so all four must stay in the same prayer order.
     */
    private static final int[] TIMES = {
            R.id.widget_fajr, R.id.widget_sunrise, R.id.widget_dhuhr,
            R.id.widget_asr, R.id.widget_maghrib, R.id.widget_isha
    };
    private static final int[] NAMES = {
            R.id.widget_fajr_name, R.id.widget_sunrise_name, R.id.widget_dhuhr_name,
            R.id.widget_asr_name, R.id.widget_maghrib_name, R.id.widget_isha_name
    };
    /**
     * Both patterns are built in English, but render re-localizes them with withLocale before each
     * use.
     */
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH);
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);

    /**
     * Each style pairs a display name, the provider whose placed widgets it renders, a layout, and
     * ARGB colours for prayer names, times and the highlighted upcoming prayer.
     */
    enum Style {
        TIDE("Tide", TideWidget.class, R.layout.prayer_tide, 0xff17465d,
                0xff102e41, 0xff073e68),
        PEARL("Pearl", PearlWidget.class, R.layout.prayer_pearl, 0xff51365b,
                0xff3c244a, 0xff742051),
        TWILIGHT("Twilight", TwilightWidget.class, R.layout.prayer_twilight,
                0xffeddefc, 0xfffaf3ff, 0xfff4ceff),
        GREEN("Glossy Green", PrayerWidget.class, R.layout.prayer_widget,
                0xffbad1c2, 0xfffffef0, 0xffdfec9d),
        AQUA("Aqua", AquaWidget.class, R.layout.prayer_aqua, 0xffc4e7f3,
                0xfffffef0, 0xffa3f6ff);

        final String name;
        final Class<? extends PrayerWidget> provider;
        final int layout;
        final int labelColor;
        final int timeColor;
        final int nextColor;

        Style(String name, Class<? extends PrayerWidget> provider, int layout,
                int labelColor, int timeColor, int nextColor) {
            this.name = name;
            this.provider = provider;
            this.layout = layout;
            this.labelColor = labelColor;
            this.timeColor = timeColor;
            this.nextColor = nextColor;
        }

        /**
         * Only these two styles get the brand prefix on the heading in render.
         */
        boolean original() {
            return this == GREEN || this == AQUA;
        }
    }

    /**
     * The given ids are ignored; refresh redraws every placed widget of every style.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        refresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int id, Bundle options) {
        refresh(context);
    }

    /**
     * Runs when the last instance of a provider is removed; refresh then skips that style and
     * cancels the alarm if no style has any widget left.
     */
    @Override
    public void onDisabled(Context context) {
        refresh(context);
    }

    /**
     * super first dispatches the standard widget broadcasts. The refresh alarm and clock or zone
     * changes then trigger a full redraw.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (REFRESH.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)) refresh(context);
    }

    /**
     * Each style is rendered once and applied to all of its ids. next keeps the earliest
     * refreshAt, and it stays null only when no style has a placed widget.
     */
    static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Instant next = null;
        for (Style style : Style.values()) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, style.provider));
            if (ids.length == 0) continue;
            RenderedWidget rendered = render(context, style);
            manager.updateAppWidget(ids, rendered.views);
            if (next == null || rendered.refreshAt.isBefore(next)) next = rendered.refreshAt;
        }
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The same request code and intent describe the alarm each time, so setting it replaces
        // the pending one and cancel finds it.
        PendingIntent intent = refreshIntent(context);
        // Wake for the earliest upcoming prayer or local midnight among the placed widgets.
        if (next == null) alarms.cancel(intent);
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC, next.toEpochMilli(), intent);
    }

    /**
     * Inflates the rendered views against parent and removes the root's tap handler, so tapping
     * the preview does not launch the activity.
     */
    static View preview(Context context, Style style, ViewGroup parent) {
        View view = render(context, style).views.apply(context, parent);
        View root = view.findViewById(R.id.widget_root);
        root.setOnClickListener(null);
        root.setClickable(false);
        return view;
    }

    /**
     * Pairs the widget views with the instant at which they go stale.
     */
    private static final class RenderedWidget {
        final RemoteViews views;
        final Instant refreshAt;

        RenderedWidget(RemoteViews views, Instant refreshAt) {
            this.views = views;
            this.refreshAt = refreshAt;
        }
    }

    /**
     * refreshAt starts at the next local midnight in the resolved zone and moves earlier to the
     * upcoming prayer's time when that comes first.
     */
    private static RenderedWidget render(Context context, Style style) {
        RemoteViews views = new RemoteViews(context.getPackageName(), style.layout);
        // CLEAR_TOP with SINGLE_TOP brings a running MainActivity forward instead of stacking
        // another one, and UPDATE_CURRENT refreshes the extras of the PendingIntent stored under
        // request code 1.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class).putExtra(OPEN_PRAYERS, true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        SharedPreferences preferences = context.getSharedPreferences("norremex", Context.MODE_PRIVATE);
        ZoneId zone = PrayerPlaces.zone(preferences);
        Instant now = Instant.now();
        LocalDate today = now.atZone(zone).toLocalDate();
        Languages languages = new Languages(context);
        views.setTextViewText(R.id.widget_heading,
                (style.original() ? "TRUTH PRO • " : "") + languages.tr("Prayer Times"));
        views.setTextViewText(R.id.widget_date, DAY.withLocale(languages.locale).format(today));

        // Times are computed only when locatedAt is nonzero and either a manual location or a
        // location permission is present.
        long locatedAt = preferences.getLong("locatedAt", 0);
        boolean located = preferences.getBoolean("manualLocation", false)
                || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        // The defaults set here are dashes, the set-location hint and a hidden countdown. They
        // remain on screen when access is inactive or no location is known.
        Instant refreshAt = today.plusDays(1).atStartOfDay(zone).toInstant();
        views.setTextViewText(R.id.widget_next, languages.tr("Tap to set location"));
        for (int i = 0; i < TIMES.length; i++) {
            views.setTextViewText(TIMES[i], "—");
            views.setTextViewText(NAMES[i], languages.tr(NamazSchedule.LABELS[i]));
            views.setTextColor(NAMES[i], style.labelColor);
            views.setTextColor(TIMES[i], style.timeColor);
        }
        views.setViewVisibility(R.id.widget_countdown, View.GONE);

        if (!PaidAccess.isActive(context)) {
            views.setTextViewText(R.id.widget_next, languages.tr("Paid access"));
        } else if (locatedAt != 0 && located) {
            // Yesterday, today and tomorrow are all passed to upcoming so it can pick an entry
            // from an adjacent day, while only today's row is shown.
            Instant[][] days = new Instant[3][];
            // Coordinates are stored as raw double bits in longs; a missing key decodes to 0.0.
            double lat = Double.longBitsToDouble(preferences.getLong("lat", 0));
            double lon = Double.longBitsToDouble(preferences.getLong("lon", 0));
            int method = preferences.getInt("method", 0);
            boolean hanafi = preferences.getBoolean("hanafi", true);
            days[0] = NamazSchedule.times(lat, lon, today.minusDays(1), method,
                    hanafi);
            days[1] = NamazSchedule.times(lat, lon, today, method, hanafi);
            days[2] = NamazSchedule.times(lat, lon, today.plusDays(1), method,
                    hanafi);
            NamazSchedule.Upcoming upcoming = NamazSchedule.upcoming(now, days);
            DateTimeFormatter format = style == Style.TWILIGHT
                    ? DateTimeFormatter.ofPattern("HH:mm", languages.locale)
                    : TIME.withLocale(languages.locale);
            for (int i = 0; i < TIMES.length; i++) {
                String value = days[1][i] == null ? "—" : format.format(days[1][i].atZone(zone));
                views.setTextViewText(TIMES[i], value);
                // The highlight compares the array by reference, so it colours a row only when the
                // upcoming prayer comes from today's array.
                if (upcoming != null && upcoming.schedule == days[1] && upcoming.index == i) {
                    views.setTextColor(NAMES[i], style.nextColor);
                    views.setTextColor(TIMES[i], style.nextColor);
                }
            }
            if (upcoming == null) {
                views.setTextViewText(R.id.widget_next, languages.tr("Prayer times unavailable"));
            } else {
                // "Tomorrow: " is used when the upcoming time falls on a later local date. The
                // time always uses the 12-hour TIME pattern, even for TWILIGHT.
                ZonedDateTime time = upcoming.time.atZone(zone);
                views.setTextViewText(R.id.widget_next,
                        languages.tr(time.toLocalDate().isAfter(today) ? "Tomorrow: " : "Next: ")
                        + languages.tr(NamazSchedule.LABELS[upcoming.index]) + " · "
                        + TIME.withLocale(languages.locale).format(time));
                views.setViewVisibility(R.id.widget_countdown, View.VISIBLE);
                // The chronometer counts toward base on the elapsed-realtime clock, so the
                // remaining milliseconds are added to the current elapsed time, and a time already
                // past clamps to zero. For example, 90 minutes ahead gives base equal to
                // elapsedRealtime plus 5,400,000.
                long base = SystemClock.elapsedRealtime()
                        + Math.max(0, upcoming.time.toEpochMilli() - now.toEpochMilli());
                views.setChronometerCountDown(R.id.widget_countdown, true);
                views.setChronometer(R.id.widget_countdown, base, null, true);
                // Refreshing at the prayer moves the highlight and countdown on to the next one.
                if (upcoming.time.isBefore(refreshAt)) refreshAt = upcoming.time;
            }
        }
        return new RenderedWidget(views, refreshAt);
    }

    /**
     * Request code 2 with the REFRESH action sent explicitly to PrayerWidget identifies the single
     * shared alarm that refresh sets or cancels.
     */
    private static PendingIntent refreshIntent(Context context) {
        return PendingIntent.getBroadcast(context, 2,
                new Intent(context, PrayerWidget.class).setAction(REFRESH),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
