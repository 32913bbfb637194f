/*
 * Calculates the six daily prayer and sunrise times on the device with the adhan library and finds
 * the next prayer across one or more days' schedules. LABELS gives the order of every array that
 * times returns. The method argument indexes both METHODS and PRESETS, which share their order.
 */
package app.norremex.tasbeeh;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;

/** Fully local prayer-time calculation. */
final class NamazSchedule {
    static final String[] LABELS = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
    static final String[] METHODS = {
            "Karachi", "Muslim World League", "North America (ISNA)",
            "Umm al-Qura", "Egyptian Authority", "Dubai", "Kuwait", "Qatar", "Singapore"};
    private static final CalculationMethod[] PRESETS = {
            CalculationMethod.KARACHI,
            CalculationMethod.MUSLIM_WORLD_LEAGUE,
            CalculationMethod.NORTH_AMERICA,
            CalculationMethod.UMM_AL_QURA,
            CalculationMethod.EGYPTIAN,
            CalculationMethod.DUBAI,
            CalculationMethod.KUWAIT,
            CalculationMethod.QATAR,
            CalculationMethod.SINGAPORE
    };

    static Instant[] times(double latitude, double longitude, LocalDate date,
                           int method, boolean hanafi) {
        // method must be in the range 0–8, or the array lookup throws. The madhab setting changes
        // only the Asr time.
        CalculationParameters parameters = PRESETS[method].getParameters();
        parameters.madhab = hanafi ? Madhab.HANAFI : Madhab.SHAFI;
        PrayerTimes prayers = new PrayerTimes(new Coordinates(latitude, longitude),
                new DateComponents(date.getYear(), date.getMonthValue(), date.getDayOfMonth()),
                parameters);
        Date[] source = {
                prayers.fajr, prayers.sunrise, prayers.dhuhr,
                prayers.asr, prayers.maghrib, prayers.isha
        };
        Instant[] result = new Instant[source.length];
        for (int index = 0; index < source.length; index++) {
            // A time the library could not calculate stays null, and nextPrayer skips nulls.
            if (source[index] != null) {
                // Milliseconds are dropped. floorDiv rounds down even for negative values, so
                // 1234567 ms becomes 1234 s.
                result[index] = Instant.ofEpochSecond(Math.floorDiv(source[index].getTime(), 1000L));
            }
        }
        return result;
    }

    /**
     * For example, pass today's and tomorrow's schedules. After today's Isha, only tomorrow has a
     * next prayer, so its Fajr is returned. If no schedule has one, the result is null.
     */
    static Upcoming upcoming(Instant now, Instant[]... schedules) {
        Upcoming best = null;
        for (Instant[] schedule : schedules) {
            int next = nextPrayer(schedule, now);
            // Because isBefore is strict, a tie keeps the schedule listed first.
            if (next >= 0 && (best == null || schedule[next].isBefore(best.time))) {
                best = new Upcoming(schedule, next);
            }
        }
        return best;
    }

    /**
     * This returns the first later entry in array order, so it assumes the schedule is
     * chronological. A time exactly equal to now counts as already passed.
     */
    static int nextPrayer(Instant[] schedule, Instant now) {
        for (int index = 0; index < schedule.length; index++) {
            // Sunrise (index 1) is not a prayer.
            if (index != 1 && schedule[index] != null && schedule[index].isAfter(now)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The schedule is kept so callers can show the rest of that day, and index maps to LABELS.
     */
    static final class Upcoming {
        final Instant[] schedule;
        final int index;
        final Instant time;

        Upcoming(Instant[] schedule, int index) {
            this.schedule = schedule;
            this.index = index;
            this.time = schedule[index];
        }
    }
}
