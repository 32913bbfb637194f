/*
 * Declares a widget type that adds nothing to PrayerWidget's behaviour.
 */
package app.norremex.tasbeeh;

public final class TideWidget extends PrayerWidget {}
