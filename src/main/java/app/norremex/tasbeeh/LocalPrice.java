/*
 * Estimates a rupee price in the local currency. A background thread reads the country and an
 * exchange rate from a price service, and the result is delivered on the UI thread. A null result
 * means no estimate: either the country uses INR or the lookup failed. Successful results,
 * including the INR case, are cached for an hour in static fields shared across callers.
 */
package app.norremex.tasbeeh;

import android.app.Activity;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Currency estimate for the country reported by the price service. INR remains the source price. */
final class LocalPrice {
    private static final String API = "https://prices.example/api/price-rates";
    private static LocalPrice cached;
    /**
     * These fields are read and written only inside the synchronized lookup. A cachedAt of 0 means
     * nothing has been cached yet.
     */
    private static long cachedAt;

    private final Currency currency;
    private final double rate;

    private LocalPrice(Currency currency, double rate) {
        this.currency = currency;
        this.rate = rate;
    }

    String estimate(int rupees, Locale locale) {
        NumberFormat number = NumberFormat.getNumberInstance(locale);
        // The fraction digits follow the currency. For example, USD at rate 0.012 turns 500 rupees
        // into "≈ USD 6.00" in an English locale. max keeps a negative digit count from reaching
        // the formatter.
        int digits = Math.max(0, currency.getDefaultFractionDigits());
        number.setMinimumFractionDigits(digits);
        number.setMaximumFractionDigits(digits);
        return "≈ " + currency.getCurrencyCode() + " "
                + number.format(rupees * rate);
    }

    static void load(Activity activity, Consumer<LocalPrice> consumer) {
        new Thread(() -> {
            LocalPrice price = lookup();
            activity.runOnUiThread(() -> {
                // The callback is skipped once the activity is closing. Otherwise it may receive
                // null.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    consumer.accept(price);
                }
            });
        }, "local-price").start();
    }

    private static synchronized LocalPrice lookup() {
        long now = SystemClock.elapsedRealtime();
        // The cache lasts one hour (3,600,000 ms). elapsedRealtime is used because changing the
        // wall clock does not move it.
        if (cachedAt != 0 && now - cachedAt < 60 * 60_000L) return cached;
        try {
            JSONObject location = read(API);
            String country = location.optString("country");
            // If the service gives no two-letter upper-case country code, the device's region is
            // used instead.
            if (!country.matches("[A-Z]{2}")) country = Locale.getDefault().getCountry();
            Currency currency = Currency.getInstance(new Locale("", country));
            if (currency == null) return null;
            String code = currency.getCurrencyCode();
            // INR needs no conversion. Caching null means the UI shows no estimate and the service
            // is not asked again for an hour.
            if (code.equals("INR")) {
                cached = null;
            } else {
                JSONObject rate = read(API + "?currency=" + code);
                double value = rate.getDouble("rate");
                // A zero, negative or non-finite rate returns null without setting cachedAt, so
                // the next load tries again.
                if (!Double.isFinite(value) || value <= 0) return null;
                cached = new LocalPrice(currency, value);
            }
            cachedAt = now;
            return cached;
        } catch (Exception offline) {
            // Failures are not cached, so the next load fetches again.
            return null;
        }
    }

    private static JSONObject read(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        try {
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(4500);
            if (connection.getResponseCode() != 200) {
                throw new IOException("Price estimate unavailable");
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[512];
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // A body over 1024 bytes is rejected before it is parsed.
                    if (body.size() + read > 1024) {
                        throw new IOException("Invalid rate response");
                    }
                    body.write(buffer, 0, read);
                }
                return new JSONObject(body.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
