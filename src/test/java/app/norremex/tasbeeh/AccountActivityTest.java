/*
 * Drives AccountActivity under Robolectric with the Ui helpers and the Backend class, whose LOG
 * file records each emailed code. One test signs in, saves a display name that a new screen reads
 * back, then signs out. Another checks the one-minute resend cooldown and the backend's mail
 * limit. A third covers input checks, a rejected code and a callback link carrying an error.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Email sign-in against the backend stand-in, the profile, sign-out, and the screen's checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	/**
	 * Counts the LOG lines starting with "code for " and the address, which is how many codes were
	 * sent to it.
	 */
	private static long codes(String email) throws Exception {
		return Files.readAllLines(Backend.LOG).stream().filter(line -> line.startsWith("code for " + email)).count();
	}

	@Test public void signsInWithTheEmailedCodeSavesTheNameAndSignsOut() throws Exception {
		AccountActivity screen = signIn("amina@example.com").get();
		find(screen, "amina@example.com ");
		type(screen, "Display name", "Amina");
		click(screen, "Save profile");
		waitFor(screen, "Profile saved");
		// A new screen has to find the saved session and profile, and shows the stored name in the
		// field.
		AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals("Amina", ((EditText) find(again, "Amina")).getText().toString());
		click(again, "Sign out");
		waitFor(again, "Sign in to continue");
		assertFalse(AccountActivity.hasSavedSession(again));
	}

	@Test public void resendWaitsOutTheCooldownAndEmailCanChange() throws Exception {
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
		type(screen, "Email", "bilal@example.com");
		click(screen, "Send code");
		waitFor(screen, "Check your email for the verification code.");
		click(screen, "Resend code");
		// A resend inside the cooldown is refused locally with a toast.
		assertEquals("Wait a minute before requesting another code.", ShadowToast.getTextOfLatestToast());
		// Moves the clock 61 seconds, just past the minute the toast asks for.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		click(screen, "Resend code");
		// After the second request the log still holds one code for the address.
		waitFor(() -> { try { return codes("bilal@example.com") == 1; } catch (Exception e) { return false; } });
		// The backend's own limit holds the second code back: the app shows its message.
		waitFor(screen, "The email limit has been reached. Try again later.");
		click(screen, "Change email");
		find(screen, "Send code");
	}

	@Test public void rejectsABadEmailABadCodeAndACancelledCallback() throws Exception {
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
		type(screen, "Email", "not-an-email");
		click(screen, "Send code");
		assertEquals("Enter a valid email address.", ((EditText) find(screen, "not-an-email")).getError().toString());
		type(screen, "Email", "chen@example.com");
		click(screen, "Send code");
		waitFor(screen, "Verify and continue");
		// Five digits fail the local check before any request is made.
		type(screen, "Verification code", "12345");
		click(screen, "Verify and continue");
		assertEquals("Enter the code from your email.", ((EditText) find(screen, "12345")).getError().toString());
		// Six digits pass locally, so the backend's rejection text is what shows.
		type(screen, "Verification code", "000000");
		click(screen, "Verify and continue");
		waitFor(screen, "Token has expired or is invalid");
		// A callback link whose query carries error=access_denied must show the cancelled message.
		AccountActivity link = Robolectric.buildActivity(AccountActivity.class, new Intent(Intent.ACTION_VIEW,
			Uri.parse("app.norremex.tasbeeh://auth/callback?error=access_denied"))).setup().get();
		find(link, "Sign-in was cancelled");
	}
}
