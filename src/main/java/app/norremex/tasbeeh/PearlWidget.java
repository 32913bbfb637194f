/*
 * Gives PrayerWidget a second class name, inheriting all its behavior unchanged.
 */
package app.norremex.tasbeeh;

public final class PearlWidget extends PrayerWidget { }
