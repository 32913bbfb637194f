/*
 * Signs the user in with an emailed one-time code or a PKCE callback, then shows a profile screen
 * for editing the display name and signing out. Every state change calls render, which rebuilds
 * the whole view tree from session, awaitingCode, busy and message. Network work goes through run,
 * which allows one background job at a time and hands its result string back on the UI thread. The
 * session JSON is stored in the "account" preferences, encrypted with an AES-GCM key from the
 * Android keystore. Profile saving, token refresh and sign-out hold PaidAccess.SESSION_LOCK while
 * they read or replace it.
 */
package app.norremex.tasbeeh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class AccountActivity extends Activity {
	private static final String CALLBACK = "app.norremex.tasbeeh://auth/callback";
	static final String ACCOUNT_API = "https://accounts.example/api/account";
	private Languages language;
	private SharedPreferences prefs;
	private JSONObject session;
	private String contact = "", message = "";
	private LinearLayout body;
	private EditText field;
	private boolean busy, awaitingCode;
	private long resendAt;

	/**
	 * True whenever a session entry exists, without decrypting or checking it, so an expired
	 * session still counts.
	 */
	static boolean hasSavedSession(Context context) {
		return context.getSharedPreferences("account", MODE_PRIVATE).contains("session");
	}

	private String tr(String s) { return language.tr(s); }

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		language = new Languages(this);
		prefs = getSharedPreferences("account", MODE_PRIVATE);
		// A stored session that cannot be decrypted or parsed is dropped, which leaves the user on
		// the sign-in screen.
		try {
			String stored = readSecret("session");
			if (!stored.isEmpty()) session = new JSONObject(stored);
		} catch (Exception e) {
			prefs.edit().remove("session").apply();
		}
		// Restores the code step and the resend throttle across recreation; resendAt is an
		// elapsedRealtime value, so it only holds meaning until the device reboots.
		if (saved != null) {
			contact = saved.getString("contact", "");
			resendAt = saved.getLong("resendAt");
			awaitingCode = saved.getBoolean("awaitingCode");
		}
		render();
		// Handles a callback URI that launched this activity; onNewIntent covers callbacks that
		// arrive while it is already open.
		callback(getIntent());
	}

	@Override protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putString("contact", contact);
		out.putLong("resendAt", resendAt);
		out.putBoolean("awaitingCode", awaitingCode);
	}

	@Override protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		callback(i);
	}

	/**
	 * Creates the AES key on first use and reuses it by alias after that; synchronized so two
	 * threads cannot both generate it.
	 */
	private static synchronized SecretKey key() throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		if (store.containsAlias("truth-pro-auth"))
			return (SecretKey) store.getKey("truth-pro-auth", null);
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder("truth-pro-auth",
			KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
		return generator.generateKey();
	}

	private void writeSecret(String name, String text) throws Exception {
		writeSecret(prefs, name, text);
	}

	// Stored as "<base64 IV>.<base64 ciphertext>"
	static void writeSecret(SharedPreferences preferences, String name, String text) throws Exception {
		// The cipher picks a fresh random IV for each encryption, and that IV is stored beside the
		// ciphertext; commit writes before returning.
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key());
		String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
			Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		preferences.edit().putString(name, encoded).commit();
	}

	private String readSecret(String name) throws Exception {
		return readSecret(prefs, name);
	}

	static String readSecret(SharedPreferences preferences, String name) throws Exception {
		String encoded = preferences.getString(name, "");
		// A missing entry reads as an empty string rather than an error.
		if (encoded.isEmpty()) return "";
		String[] parts = encoded.split("\\.");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// 128 is the GCM tag length in bits; a tampered or foreign value makes doFinal throw.
		cipher.init(Cipher.DECRYPT_MODE, key(),
			new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
		return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	private boolean duringSetup() {
		return getIntent().getBooleanExtra("setup", false);
	}

	/**
	 * The dark, centred sign-in styling is used during setup or whenever no session is loaded.
	 */
	private boolean authScreen() {
		return duringSetup() || session == null;
	}

	private int dp(int value) {
		return Math.round(getResources().getDisplayMetrics().density * value);
	}

	private void label(String text, int size) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(size);
		view.setTextColor(authScreen() ? 0xfff0f2f4 : 0xff17392e);
		if (authScreen()) view.setGravity(Gravity.CENTER);
		if (size >= 30) view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setPadding(0, dp(8), 0, dp(8));
		body.addView(view);
	}

	private void action(String text, Runnable call, boolean enabled) {
		Button button = new Button(this);
		button.setAllCaps(false);
		button.setText(tr(text));
		button.setEnabled(enabled && !busy);
		if (authScreen()) {
			// Primary styling is chosen by the untranslated button key, before tr is applied.
			boolean primary = text.equals("Send code") || text.equals("Verify and continue");
			if (primary) {
				GradientDrawable background = new GradientDrawable();
				background.setColor(enabled && !busy ? 0xffc4efdb : 0xff62746b);
				background.setCornerRadius(dp(27));
				button.setBackground(background);
				button.setTextColor(0xff14261d);
			} else {
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setTextColor(enabled && !busy ? 0xffc4efdb : 0xffa4a9b2);
			}
			button.setMinHeight(dp(48));
		}
		button.setOnClickListener(view -> call.run());
		LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (authScreen()) parameters.topMargin = dp(8);
		body.addView(button, parameters);
	}

	private void input(String hint, int type, String text) {
		field = new EditText(this);
		field.setSingleLine(true);
		field.setInputType(type);
		field.setHint(tr(hint));
		field.setText(text);
		if (authScreen()) {
			field.setTextColor(0xfff0f2f4);
			field.setHintTextColor(0xffb5bdc7);
			field.setGravity(Gravity.CENTER);
			GradientDrawable background = new GradientDrawable();
			background.setColor(0xff24292e);
			background.setStroke(dp(1), 0xff66746e);
			background.setCornerRadius(dp(18));
			field.setBackground(background);
			field.setPadding(dp(14), dp(12), dp(14), dp(12));
			field.setMinHeight(dp(54));
		}
		LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (authScreen()) parameters.setMargins(0, dp(10), 0, dp(8));
		body.addView(field, parameters);
	}

	/**
	 * Rebuilds the entire screen from the current fields; input reassigns field, so click handlers
	 * read the EditText made by the latest render.
	 */
	private void render() {
		ScrollView scroll = new ScrollView(this);
		if (authScreen()) scroll.setBackgroundResource(R.drawable.setup_background);
		else scroll.setBackgroundColor(0xfff8f8ef);
		scroll.setFitsSystemWindows(true);
		// Side padding caps the content width near 408dp. A 600dp screen gets (600-408)/2 = 96dp
		// per side, while on a 360dp screen the result drops below 24, so 24 is used.
		int side = Math.max(24, (getResources().getConfiguration().screenWidthDp - 408) / 2);
		body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(side), dp(26), dp(side), dp(24));
		scroll.addView(body);
		setContentView(scroll);
		if (authScreen()) {
			scroll.setFillViewport(true);
			body.setGravity(Gravity.CENTER);
			getWindow().setStatusBarColor(0xff17191d);
			getWindow().setNavigationBarColor(0xff111316);
			getWindow().getDecorView().setSystemUiVisibility(0);
		}
		// Language indexes 2 and 3 lay out right to left.
		body.setLayoutDirection(language.index == 2 || language.index == 3 ?
			View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		// On the sign-in screen the scroll view is moved into a FrameLayout, so the brand label
		// can sit over its top-left corner while the scroll padding keeps content clear of it.
		if (authScreen()) {
			FrameLayout root = new FrameLayout(this);
			root.setBackgroundResource(R.drawable.setup_background);
			root.setFitsSystemWindows(true);
			setContentView(root);
			scroll.setBackgroundColor(Color.TRANSPARENT);
			scroll.setFitsSystemWindows(false);
			scroll.setPadding(0, dp(43), 0, dp(43));
			root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
			TextView brand = new TextView(this);
			brand.setText("The Truth Pro");
			brand.setTextSize(16);
			brand.setTextColor(0xfff0f2f4);
			brand.setTypeface(Typeface.DEFAULT_BOLD);
			brand.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, dp(40), Gravity.TOP | Gravity.LEFT);
			brandParams.leftMargin = dp(20);
			brandParams.topMargin = dp(5);
			root.addView(brand, brandParams);
		} else label("The Truth Pro", 16);
		// The heading follows the same priority as the branches below: a session first, then a
		// pending code, then email entry.
		label(tr(session != null ? "Account and profile" : awaitingCode ? "Enter your email code" : "Sign in to continue"), 30);
		if (session != null) {
			JSONObject user = session.optJSONObject("user");
			JSONObject meta = user.optJSONObject("user_metadata");
			label(user.optString("email") + " " + user.optString("phone"), 17);
			input("Display name", InputType.TYPE_CLASS_TEXT, meta != null ? meta.optString("full_name") : "");
			action("Save profile", () -> {
				String name = field.getText().toString().trim();
				if (name.isEmpty()) { field.setError(tr("Display name")); return; }
				// Refreshes the token first so the PUT carries a valid access token, and keeps the
				// lock until the returned user is stored.
				run(() -> {
					synchronized (PaidAccess.SESSION_LOCK) {
						refresh();
						JSONObject updatedUser = api("PUT", "/user", json("data", json("full_name", name)),
							session.getString("access_token"));
						session.put("user", updatedUser);
						writeSecret("session", session.toString());
						return "Profile saved";
					}
				});
			}, true);
			action("Sign out", () -> run(() -> {
				String token;
				// The token is read, and the stored session, verifier and cached paid-access
				// result are removed, all under the lock. The logout request is sent afterwards
				// with the token captured here.
				synchronized (PaidAccess.SESSION_LOCK) {
					token = new JSONObject(readSecret("session")).getString("access_token");
					prefs.edit().remove("session").remove("verifier").remove("paid-access-cache").commit();
					session = null;
				}
				api("POST", "/logout?scope=local", new JSONObject(), token);
				return "";
			}), true);
		} else if (awaitingCode) {
			label(contact, 16);
			input("Verification code", InputType.TYPE_CLASS_NUMBER, "");
			field.setLetterSpacing(0.22f);
			field.setAutofillHints("emailOTPCode");
			field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
			action("Verify and continue", () -> {
				String code = field.getText().toString().trim();
				// Accepts only 6 to 10 digits; the length filter stops typing beyond 10.
				if (!code.matches("[0-9]{6,10}")) { field.setError(tr("Enter the code from your email.")); return; }
				run(() -> { saveSession(api("POST", "/verify", json("email", contact).put("token", code).put("type", "email"), null)); return ""; });
			}, true);
			action("Resend code", this::sendCode, true);
			action("Change email", () -> { awaitingCode = false; message = ""; render(); }, true);
		} else {
			input("Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, contact);
			field.setAutofillHints("emailAddress");
			action("Send code", () -> {
				String email = field.getText().toString().trim();
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { field.setError(tr("Enter a valid email address.")); return; }
				// A different address, compared ignoring case, clears the resend wait, so the
				// throttle only limits repeat requests for the same address.
				if (!email.equalsIgnoreCase(contact)) resendAt = 0;
				contact = email;
				sendCode();
			}, true);
		}
		if (busy) body.addView(new ProgressBar(this));
		if (!message.isEmpty()) label(tr(message), 15);
		if (session != null) action("Done", this::finish, true);
		else action("Back", this::finish, true);
	}

	/**
	 * The wait is checked before the request. resendAt and awaitingCode are only set after the OTP
	 * call succeeds, so a failed send can be retried at once.
	 */
	private void sendCode() {
		if (SystemClock.elapsedRealtime() < resendAt) {
			Toast.makeText(this, tr("Wait a minute before requesting another code."), Toast.LENGTH_SHORT).show();
			return;
		}
		run(() -> {
			api("POST", "/otp", json("email", contact).put("create_user", true), null);
			resendAt = SystemClock.elapsedRealtime() + 60_000;
			awaitingCode = true;
			return "Check your email for the verification code.";
		});
	}

	/**
	 * busy blocks a second job while one runs, and the first render shows the progress bar with
	 * the buttons disabled. The returned string becomes message, which render passes through tr. A
	 * ProviderError's message is shown; any other exception becomes a generic connection error.
	 */
	private void run(Job job) {
		if (busy) return;
		busy = true;
		message = "";
		render();
		new Thread(() -> {
			String result;
			try { result = job.execute(); }
			catch (Exception e) {
				result = e instanceof ProviderError ? e.getMessage() :
					"Unable to connect. Please try again.";
			}
			String finalResult = result;
			runOnUiThread(() -> {
				busy = false;
				message = finalResult;
				// Skips rebuilding the view once the activity is destroyed, since the worker
				// thread can outlive it.
				if (!isDestroyed()) render();
			});
		}).start();
	}

	private static JSONObject json(String name, Object value) throws Exception {
		return new JSONObject().put(name, value);
	}

	/**
	 * Every call is an HTTP POST to ACCOUNT_API. The method and path travel as the body's "action"
	 * string, for example "POST /otp", beside the payload, and a token, when given, goes in a
	 * Bearer header.
	 */
	private JSONObject api(String method, String path, JSONObject payload, String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(ACCOUNT_API).openConnection();
		try {
			// Redirects are not followed, so a redirect status falls into the failure path below.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(12_000);
			if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(json("action", method + " " + path).put("payload", payload).toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			boolean ok = code >= 200 && code < 300;
			InputStream stream = ok ? connection.getInputStream() : connection.getErrorStream();
			StringBuilder builder = new StringBuilder();
			if (stream != null) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
					// Lines are joined without newlines, and reading stops at about 256,000
					// characters; the check runs before each append, so the last line may
					// overshoot.
					for (String line; (line = reader.readLine()) != null && builder.length() < 256_000; ) builder.append(line);
				}
			}
			// An empty body becomes an empty object, so the error lookups below and the callers
			// still get JSON.
			JSONObject response = builder.length() == 0 ? new JSONObject() : new JSONObject(builder.toString());
			if (!ok && "over_email_send_rate_limit".equals(response.optString("error_code")))
				throw new ProviderError("The email limit has been reached. Try again later.");
			// Failure text prefers "msg", then "error_description", then the status, as in
			// "Request failed (500)".
			if (!ok) throw new ProviderError(response.optString("msg", response.optString("error_description", "Request failed (" + code + ")")));
			return response;
		} finally { connection.disconnect(); }
	}

	private static class ProviderError extends IOException {
		ProviderError(String message) { super(message); }
	}

	/**
	 * The getString calls throw when a token or the user id is missing, before anything is stored.
	 * expires_at is in epoch seconds: with expires_in 3600 at 1,000 s it becomes 4,600, and a
	 * missing expires_in counts as 3600.
	 */
	private void saveSession(JSONObject value) throws Exception {
		value.getString("access_token");
		value.getString("refresh_token");
		value.getJSONObject("user").getString("id");
		value.put("expires_at", System.currentTimeMillis() / 1000 + value.optLong("expires_in", 3600));
		writeSecret("session", value.toString());
		session = value;
		awaitingCode = false;
	}

	/**
	 * Reloads the session from storage, so a token renewed elsewhere is picked up, and renews it
	 * when it expires within the next 60 seconds.
	 */
	private void refresh() throws Exception {
		synchronized (PaidAccess.SESSION_LOCK) {
			session = new JSONObject(readSecret("session"));
			if (session.optLong("expires_at") <= System.currentTimeMillis() / 1000 + 60)
				saveSession(api("POST", "/token?grant_type=refresh_token", json("refresh_token", session.getString("refresh_token")), null));
		}
	}

	private void callback(Intent intent) {
		Uri uri = intent.getData();
		// Compares the URI, with its query and fragment stripped, to CALLBACK, so the code
		// parameter does not affect the match. The intent is then replaced with an empty one,
		// which also drops any setup extra that duringSetup reads.
		if (uri == null || !CALLBACK.equals(uri.buildUpon().clearQuery().fragment(null).build().toString())) return;
		setIntent(new Intent());
		String code = uri.getQueryParameter("code");
		if (code == null) { message = "Sign-in was cancelled"; render(); return; }
		run(() -> {
			// The PKCE verifier must already be in encrypted storage; without it the exchange is
			// reported as cancelled. The verifier is removed only after the session is saved.
			String verifier = readSecret("verifier");
			if (verifier.isEmpty()) throw new ProviderError(tr("Sign-in was cancelled"));
			saveSession(api("POST", "/token?grant_type=pkce", json("auth_code", code).put("code_verifier", verifier), null));
			prefs.edit().remove("verifier").apply();
			return "";
		});
	}

	private interface Job { String execute() throws Exception; }
}
