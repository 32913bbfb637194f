/*
 * Reuses PrayerWidget's behaviour unchanged under a separate widget class.
 */
package app.norremex.tasbeeh;

public final class AquaWidget extends PrayerWidget {}
