/*
 * Talks to the account and payment backend for the signed-in user and decides offline whether paid
 * access is active. Every network method first calls refreshSession, which reuses or rotates the
 * stored session under SESSION_LOCK, then posts JSON through requestUrl. status caches the
 * server's access record with clock stamps. isActive reads only that cache and the session, with
 * no network, and accepts the cache for at most a day.
 */
package app.norremex.tasbeeh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class PaidAccess {
  /**
   * Offline limit of 24 hours in seconds; isActive multiplies it by 1000 to compare with
   * millisecond ages.
   */
  private static final long OFFLINE_LIMIT_SECONDS = 24L * 60L * 60L;
  static final Object SESSION_LOCK = new Object();

  private final SharedPreferences prefs;

  PaidAccess(Context context) throws Exception {
    prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
  }

  private JSONObject session() throws Exception {
    return new JSONObject(AccountActivity.readSecret(prefs, "session"));
  }

  // The refresh-token rotation is serialized across the whole process.
  private JSONObject refreshSession() throws Exception {
    synchronized (SESSION_LOCK) {
      var current = session();
      var nowSeconds = System.currentTimeMillis() / 1000L;
      // A session with more than 60 seconds left is reused: with expires_at 4600, a call at 4539
      // reuses it (4600 > 4599) while one at 4540 refreshes.
      if (current.optLong("expires_at") > nowSeconds + 60L) return current;
      var token = request("/token?grant_type=refresh_token",
          new JSONObject().put("refresh_token", current.getString("refresh_token")), null);
      // Reject a response without a user or tokens before storing it.
      token.getJSONObject("user").getString("id");
      token.getString("access_token");
      token.getString("refresh_token");
      // expires_at is absolute seconds from the request start, defaulting to one hour: now 1000
      // with no expires_in gives 4600.
      token.put("expires_at", nowSeconds + token.optLong("expires_in", 3600L));
      AccountActivity.writeSecret(prefs, "session", token.toString());
      return token;
    }
  }

  JSONObject status() throws Exception {
    var session = refreshSession();
    var user = session.getJSONObject("user");
    var result = request("/rest/v1/rpc/truth_access_status", new JSONObject(), session.getString("access_token"));
    if (!user.getString("id").equals(result.getString("account")))
      throw new IllegalStateException("Mismatched account");
    result.put("elapsedAt", SystemClock.elapsedRealtime()).put("cachedAt", System.currentTimeMillis());
    // The stored session is read again under the lock because it may now belong to another user;
    // the cache is written only if the user is unchanged.
    synchronized (SESSION_LOCK) {
      if (user.getString("id").equals(session().getJSONObject("user").getString("id")))
        AccountActivity.writeSecret(prefs, "paid-access-cache", result.toString());
    }
    return result;
  }

  JSONObject checkout(String action, String plan) throws Exception {
    var session = refreshSession();
    return requestUrl("https://payments-app.example/api/checkout",
        new JSONObject().put("action", action).put("plan", plan), session.getString("access_token"), false);
  }

  JSONArray syncHistory(String account, String device, JSONObject snapshot) throws Exception {
    var session = refreshSession();
    if (!account.equals(session.getJSONObject("user").getString("id")))
      throw new IllegalStateException("Account changed");
    return request("/rest/v1/rpc/truth_tasbeeh_sync",
        new JSONObject().put("p_device", device).put("p_snapshot", snapshot), session.getString("access_token"))
        .getJSONArray("snapshots");
  }

  /**
   * Uses stored data only; any missing key, unparsable JSON or other exception yields false.
   */
  static boolean isActive(Context context) {
    try {
      var prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
      var session = new JSONObject(AccountActivity.readSecret(prefs, "session"));
      var cache = new JSONObject(AccountActivity.readSecret(prefs, "paid-access-cache"));
      if (!session.getJSONObject("user").getString("id").equals(cache.getString("account"))) return false;
      var elapsedAge = SystemClock.elapsedRealtime() - cache.getLong("elapsedAt");
      var wallAge = System.currentTimeMillis() - cache.getLong("cachedAt");
      // The larger age wins, so moving either clock backward cannot make the cache look fresher;
      // after a reboot elapsedAge goes negative but wallAge still counts.
      var age = Math.max(elapsedAge, wallAge);
      if (age < 0 || age >= OFFLINE_LIMIT_SECONDS * 1000L) return false;
      var expiry = cache.getLong("expiresAt");
      // Server time is projected forward by the age in whole seconds: serverTime 1,000,000 and age
      // 7,200,000 ms give 1,007,200, and access holds while expiresAt exceeds it.
      var current = cache.getLong("serverTime") + age / 1000L;
      return expiry > current;
    } catch (Exception e) {
      return false;
    }
  }

  private JSONObject request(String path, JSONObject body, String token) throws Exception {
    return requestUrl("https://payments-app.example/api/account",
        new JSONObject().put("action", "POST " + path).put("payload", body), token, true);
  }

  private JSONObject requestUrl(String address, JSONObject payload, String token, boolean accountProxy)
      throws Exception {
    var url = new URL(address);
    if (!url.getProtocol().equals("https")) throw new IllegalStateException("Checkout requires HTTPS");
    var connection = (HttpURLConnection) url.openConnection();
    try {
      // Redirects are not followed, so any 3xx reaches the code >= 300 check and fails.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      if (token != null) {
        connection.setRequestProperty("Authorization", "Bearer " + token);
      }
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setConnectTimeout(7000);
      connection.setReadTimeout(7000);
      connection.setDoOutput(true);
      try (var body = connection.getOutputStream()) {
        body.write(payload.toString().getBytes(StandardCharsets.UTF_8));
      }
      var code = connection.getResponseCode();
      if (code == 503 && !accountProxy)
        throw new IOException("Payment checkout is being configured.");
      if (code >= 300) throw new IOException("Could not verify payment. Please try again.");
      try (var input = connection.getInputStream()) {
        var bytes = new ByteArrayOutputStream();
        var data = new byte[4096];
        int read;
        while ((read = input.read(data)) != -1) {
          // The cap is checked before each write, so a body of exactly 2,600,000 bytes (account
          // wrapper) or 65,536 bytes (checkout) passes and one byte more throws.
          if (bytes.size() + read > (accountProxy ? 2_600_000 : 64 * 1024))
            throw new IOException("Invalid checkout response");
          bytes.write(data, 0, read);
        }
        var text = bytes.toString("UTF-8").trim();
        // An empty body or a literal null becomes an empty object, so callers using opt methods
        // get defaults; an array body throws.
        return text.isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text);
      }
    } finally {
      connection.disconnect();
    }
  }
}
