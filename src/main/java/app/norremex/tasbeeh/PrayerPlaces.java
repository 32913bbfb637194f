/*
 * Looks up places for the prayer-time settings by reading a tab-separated city list from the app's
 * assets. search matches a typed query against city names and aliases. locality turns coordinates
 * into display text, first through the platform Geocoder and otherwise through the nearest listed
 * city within 30 km. Each lookup reopens the asset through cities and scans it from the start, so
 * no list is held in memory. zone resolves the time zone from shared preferences.
 */
package app.norremex.tasbeeh;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class PrayerPlaces {
    /**
     * One row of the city list, in the column order name, alias, country code, region, latitude,
     * longitude, zone; a row with fewer than seven columns or an unparsable coordinate throws a
     * runtime exception, which no caller here catches.
     */
    static final class City {
        final String name;
        final String alias;
        final String country;
        final String region;
        final double lat;
        final double lon;
        final String zone;

        City(String[] value) {
            name = value[0];
            alias = value[1];
            country = value[2];
            region = value[3];
            lat = Double.parseDouble(value[4]);
            lon = Double.parseDouble(value[5]);
            zone = value[6];
        }

        /**
         * The country column is used as a region code for Locale. For example, name "Lahore",
         * country "PK" and region "Punjab" give "Lahore, Pakistan (Punjab)" in English, and an
         * empty region adds no parentheses.
         */
        String label(Locale locale) {
            String territory = new Locale("", country).getDisplayCountry(locale);
            return name + ", " + territory
                    + (region.isEmpty() ? "" : " (" + region + ")");
        }
    }

    /**
     * Returns at most ten cities in file order: exact name or alias matches first, then substring
     * matches, with each list capped at ten during the scan. An I/O error ends the scan and keeps
     * what was already collected. A query that contains everything, such as an empty one, fills
     * the partial list with the first rows.
     */
    static List<City> search(Context context, String query) {
        String needle = searchable(query);
        List<City> exact = new ArrayList<>();
        List<City> partial = new ArrayList<>();
        try (BufferedReader reader = cities(context)) {
            for (String line; (line = reader.readLine()) != null;) {
                String[] value = line.split("\t", -1);
                String name = searchable(value[0]);
                String alias = searchable(value[1]);
                // Once ten exact matches are held, a later exact match falls through to the
                // partial branch, because an equal string also contains the needle.
                if ((name.equals(needle) || alias.equals(needle)) && exact.size() < 10)
                    exact.add(new City(value));
                else if ((name.contains(needle) || alias.contains(needle))
                        && partial.size() < 10) partial.add(new City(value));
            }
        } catch (IOException ignored) {
        }
        // Tops the result up to ten; with 3 exact and 12 partial matches, the first 7 partial ones
        // are appended.
        exact.addAll(partial.subList(0, Math.min(partial.size(), 10 - exact.size())));
        return exact;
    }

    /**
     * Lowercases with the root locale, decomposes to NFD and strips combining marks, so "É"
     * becomes "e" and matches without accents.
     */
    private static String searchable(String value) {
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
    }

    /**
     * A Geocoder address joins sub-locality, locality and admin area in that order, with the
     * LinkedHashSet dropping repeated names. The country is added only when at least one of those
     * is present. Geocoder results get no prefix, and any Geocoder failure falls through to the
     * city list.
     */
    static String locality(Context context, double lat, double lon,
            Locale locale, String prefix) {
        if (Geocoder.isPresent()) try {
            List<Address> found = new Geocoder(context, locale)
                    .getFromLocation(lat, lon, 1);
            if (found != null && !found.isEmpty()) {
                Address place = found.get(0);
                Set<String> parts = new LinkedHashSet<>();
                if (place.getSubLocality() != null) parts.add(place.getSubLocality());
                if (place.getLocality() != null) parts.add(place.getLocality());
                if (place.getAdminArea() != null) parts.add(place.getAdminArea());
                if (!parts.isEmpty()) {
                    if (place.getCountryName() != null) parts.add(place.getCountryName());
                    return String.join(", ", parts);
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // Only cities closer than 30,000 metres qualify, and because the comparison is strict, the
        // first of several equally distant cities is kept.
        City nearest = null;
        float nearestMetres = 30_000;
        float[] distance = new float[1];
        try (BufferedReader reader = cities(context)) {
            for (String line; (line = reader.readLine()) != null;) {
                City city = new City(line.split("\t", -1));
                // Skip entries more than about 0.3 degrees of latitude away before
                // measuring the exact distance.
                if (Math.abs(city.lat - lat) > .3) continue;
                // Location writes the distance in metres into distance[0].
                Location.distanceBetween(lat, lon, city.lat, city.lon, distance);
                if (distance[0] < nearestMetres) {
                    nearestMetres = distance[0];
                    nearest = city;
                }
            }
        } catch (IOException ignored) {
        }
        return nearest == null ? "" : prefix + " " + nearest.label(locale);
    }

    private static BufferedReader cities(Context context) throws IOException {
        return new BufferedReader(new InputStreamReader(context.getAssets()
                .open("prayer-cities.tsv"), StandardCharsets.UTF_8));
    }

    /**
     * The manual zone is used only while manual location is on; a stored ID that ZoneId cannot
     * parse falls back to the device's default zone.
     */
    static ZoneId zone(SharedPreferences preferences) {
        if (preferences.getBoolean("manualLocation", false)) try {
            return ZoneId.of(preferences.getString("manualZone", ""));
        } catch (DateTimeException ignored) {
        }
        return ZoneId.systemDefault();
    }
}
