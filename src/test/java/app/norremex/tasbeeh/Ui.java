/*
 * Helper shared by the Robolectric tests. It reaches the app's two preference stores, opens
 * MainActivity past setup, and finds views by their text to read, tap and type as a user would.
 * Each read first idles the main looper so posted UI work is applied, and the waits poll for up to
 * 15 seconds for results from background threads. signIn, session and paid put the account store
 * into a signed-in or paying state.
 */
package app.norremex.tasbeeh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** Drives the app's screens as a user does: reads what shows, taps by label, types into fields. */
final class Ui {
	static Application context() { return RuntimeEnvironment.getApplication(); }

	/**
	 * The app's main settings, where tests set location, alert mode and counter state.
	 */
	static SharedPreferences prefs() { return context().getSharedPreferences("norremex", Context.MODE_PRIVATE); }

	/**
	 * The account store, holding the session and the paid-access cache through AccountActivity's
	 * secret helpers.
	 */
	static SharedPreferences account() { return context().getSharedPreferences("account", Context.MODE_PRIVATE); }

	/** Opens the app past its first-run setup. */
	static ActivityController<MainActivity> open() {
		// The flag is written before the build, so MainActivity opens past its first-run setup.
		prefs().edit().putBoolean("setupDone", true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static List<View> views(View view, List<View> found) {
		// A hidden view's whole subtree is skipped, so text on hidden views never counts for find,
		// screen or type.
		if (view.getVisibility() != View.VISIBLE) return found;
		// Views are listed depth first, parent before children; this order decides which of two
		// equal labels find returns.
		found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	static List<View> views(Activity activity) {
		// Runs posted main-thread work first, so the tree reflects the latest state.
		shadowOf(Looper.getMainLooper()).idle();
		return views(activity.getWindow().getDecorView(), new ArrayList<>());
	}

	static String screen(Activity activity) {
		// Each TextView's text ends with a newline, so a check such as "Today: 5\n" matches to the
		// end of a line.
		StringBuilder text = new StringBuilder();
		for (View view : views(activity))
			if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
		return text.toString();
	}

	/** A view showing the text, or an image button described by it. */
	static View find(Activity activity, String text) {
		// Compares the label with a TextView's text, or with any other view's content description,
		// and returns the first match.
		for (View view : views(activity))
			if (text.equals(String.valueOf(view instanceof TextView ? ((TextView) view).getText()
				: view.getContentDescription()))) return view;
		// fail throws, so the return after it is not reached; the message lists the whole screen
		// text.
		fail("No \"" + text + "\" in:\n" + screen(activity));
		return null;
	}

	static void click(Activity activity, String text) {
		find(activity, text).performClick();
		// Idles the looper so the tap's effects show before the next lookup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, String hint, String text) {
		// Sets the first visible EditText whose hint matches.
		for (View view : views(activity))
			if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
				((EditText) view).setText(text);
				return;
			}
		fail("No field " + hint);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		if (!poll(done)) fail("Timed out");
	}

	static boolean poll(BooleanSupplier done) throws InterruptedException {
		// Checks every 20 milliseconds for up to 15 seconds, idling the main looper before each
		// check so results posted from other threads are applied.
		for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
		}
		return false;
	}

	static void waitFor(Activity activity, String text) throws InterruptedException {
		// On time-out the failure shows the screen text as it was then.
		if (!poll(() -> screen(activity).contains(text))) fail("No \"" + text + "\" in:\n" + screen(activity));
	}

	/** Signs in through AccountActivity with the code that the backend stand-in logs. */
	static ActivityController<AccountActivity> signIn(String email) throws Exception {
		ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
		AccountActivity screen = controller.get();
		type(screen, "Email", email);
		click(screen, "Send code");
		waitFor(screen, "Verify and continue");
		String code = null;
		// Backend writes each code to its log. The last line for this email wins, and the code is
		// the text after that line's last space.
		for (String line : Files.readAllLines(Backend.LOG))
			if (line.startsWith("code for " + email + ": ")) code = line.substring(line.lastIndexOf(' ') + 1);
		assertNotNull(code);
		type(screen, "Verification code", code);
		click(screen, "Verify and continue");
		// The profile screen's label marks a finished sign-in.
		waitFor(screen, "Account and profile");
		return controller;
	}

	static String userId() throws Exception {
		// The session's user id, which paid() stores as the owner of the access record.
		return new JSONObject(AccountActivity.readSecret(account(), "session")).getJSONObject("user").getString("id");
	}

	/** A saved session of account "paid" that needs no refresh. */
	static void session() throws Exception {
		// expires_at is half of Long.MAX_VALUE, far past any current clock reading.
		AccountActivity.writeSecret(account(), "session", new JSONObject().put("user", new JSONObject().put("id", "paid"))
			.put("access_token", "none").put("refresh_token", "none").put("expires_at", Long.MAX_VALUE / 2).toString());
	}

	/** Paid access as a paying user's device holds it; the billing stand-in never grants it. */
	static void paid() throws Exception {
		// A session is written only when none is saved, so an account from signIn keeps its own
		// user id.
		if (!AccountActivity.hasSavedSession(context())) session();
		long now = System.currentTimeMillis();
		// The record expires one day after the server time and captures both device clocks as of
		// now, so PaidAccess.isActive accepts it.
		AccountActivity.writeSecret(account(), "paid-access-cache", new JSONObject().put("account", userId())
			.put("serverTime", now / 1000).put("expiresAt", now / 1000 + 86_400)
			.put("elapsedAt", SystemClock.elapsedRealtime()).put("cachedAt", now).toString());
	}
}
