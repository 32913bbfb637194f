/*
 * Drives the Prayers tab and the home-screen widgets. The first test covers the location fallback,
 * city search by name or alias, the stored manual location, and what the tab and a widget show
 * without paid access. The second, with paid access, reads Fajr and the next-prayer line from the
 * tab. It then checks that each PrayerWidget style shows the same values and opens the Prayers tab
 * when tapped.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The prayers tab and the widgets: location, the paid-access gate, times and the five styles. */
@RunWith(RobolectricTestRunner.class)
public class PrayersTest {
	private static MainActivity prayersTab() {
		MainActivity app = open().get();
		click(app, "Prayers");
		return app;
	}

	/**
	 * Types into the search field, runs the search and taps the result with the given label.
	 */
	private static void pickCity(MainActivity app, String query, String label) {
		type(app, "Search city", query);
		click(app, "Search");
		click(app, label);
	}

	private static String widgetText(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** The message shows in the part of the window the user sees, with the page scrolled as it was. */
	private static void inView(MainActivity app, String message) {
		assertTrue(message, find(app, message).getGlobalVisibleRect(new Rect()));
	}

	@Test public void aCityPickedByNameOrAliasIsStoredAndTheGateAsksForPaidAccess() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
		// A tide widget exists from the start, so its views can be read once a city is set without
		// paid access.
		int tide = widgets.createWidget(TideWidget.class, R.layout.prayer_tide);
		MainActivity app = prayersTab();
		shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission is granted but no location fix arrives, and the tab asks for a city
		// search instead.
		click(app, "Use my location");
		inView(app, "Location unavailable. Search for your city instead.");
		pickCity(app, "Lahore", "Lahore, Pakistan (Punjab)");
		assertTrue(prefs().getBoolean("manualLocation", false));
		// The manual location keeps the city's zone id, and its latitude as the raw bits of a
		// double in a long preference.
		assertEquals("Asia/Karachi", prefs().getString("manualZone", ""));
		assertEquals(31.5204, Double.longBitsToDouble(prefs().getLong("lat", 0)), 1e-9);
		waitFor(app, "Near Lahore, Pakistan (Punjab)");
		// "bombay" finds Mumbai, so the search also matches other names of a city.
		pickCity(app, "bombay", "Mumbai, India (Maharashtra)");
		waitFor(app, "Near Mumbai, India (Maharashtra)");
		// Prayer rows start with the name and three spaces; none shows without paid access, and
		// the widget shows a placeholder.
		assertFalse(screen(app).contains("Fajr   "));
		assertEquals("Paid access", widgetText(widgets.getViewFor(tide), R.id.widget_next));
		assertEquals("—", widgetText(widgets.getViewFor(tide), R.id.widget_fajr));
		View add = find(app, "Add to home screen");
		// Scrolls the button into view first, so the message after the tap is checked against the
		// scrolled page.
		add.requestRectangleOnScreen(new Rect(0, 0, add.getWidth(), add.getHeight()), true);
		click(app, "Add to home screen");
		inView(app, "This launcher cannot add widgets from the app.");
		click(app, "Paid access");
		// The gate's Paid access button opens AccountActivity.
		assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void withPaidAccessTheTabAndEveryWidgetStyleShowTheSameTimes() throws Exception {
		paid();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
		MainActivity app = prayersTab();
		pickCity(app, "Makkah", "Mecca, Saudi Arabia (Makkah)");
		// Fajr and the next-prayer line are read from the tab, to compare with each widget.
		String fajr = null, next = null;
		int marked = 0;
		for (View view : views(app)) {
			if (!(view instanceof TextView)) continue;
			String text = ((TextView) view).getText().toString();
			// "Fajr   " is seven characters long, so the rest is the time, such as "5:12 AM".
			if (text.startsWith("Fajr   ")) fajr = text.substring(7);
			if (text.matches("(Next|Tomorrow): .*")) next = text;
			else if (text.matches("(Fajr|Dhuhr|Asr|Maghrib|Isha)   .*")
				&& ((TextView) view).getCurrentTextColor() == 0xff1e6b4a) marked++;
		}
		// Today's next prayer is marked; after Isha the next one is tomorrow's Fajr.
		assertEquals(next, next.startsWith("Next: ") ? 1 : 0, marked);
		// Converts the tab's 12-hour time to 24-hour, so "5:12 AM" becomes "05:12", the form the
		// TWILIGHT style shows.
		String fajr24 = LocalTime.parse(fajr, DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH))
			.format(DateTimeFormatter.ofPattern("HH:mm"));
		for (PrayerWidget.Style style : PrayerWidget.Style.values()) {
			int id = widgets.createWidget(style.provider, style.layout);
			// Refreshing after each widget is created gives the new widget its content.
			PrayerWidget.refresh(context());
			View widget = widgets.getViewFor(id);
			assertEquals(style.name, style == PrayerWidget.Style.TWILIGHT ? fajr24 : fajr,
				widgetText(widget, R.id.widget_fajr));
			assertEquals(next, widgetText(widget, R.id.widget_next));
			// The countdown view is visible in each style.
			assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_countdown).getVisibility());
			widget.findViewById(R.id.widget_root).performClick();
			Intent opened = shadowOf(context()).getNextStartedActivity();
			// Tapping the widget root starts an activity whose OPEN_PRAYERS extra is true.
			assertTrue(opened.getBooleanExtra(PrayerWidget.OPEN_PRAYERS, false));
		}
	}
}
