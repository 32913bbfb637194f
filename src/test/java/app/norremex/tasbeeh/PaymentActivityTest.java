/*
 * Drives PaymentActivity against Backend, whose plans, prices and checkout answers the screen
 * shows. Pay asks for a checkout link and opens it with ACTION_VIEW only when the link passes the
 * screen's rule; otherwise the screen shows an error. The second test replaces Backend with a
 * small HTTPS handler that supplies chosen links.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** Paid access: plans with the local estimate, the checkout link, and which links may open. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
	/**
	 * Builds the screen and waits until the status button is enabled, which the tests take as the
	 * end of its first load.
	 */
	private static PaymentActivity payment() throws Exception {
		PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class).setup().get();
		waitFor(() -> find(screen, "Check payment status").isEnabled());
		return screen;
	}

	@Test public void showsTheLocalEstimateAndPayOpensThePayPageWhileAccessStaysUnpaid() throws Exception {
		signIn("farah@example.com");
		PaymentActivity screen = payment();
		// Each rupee price shows its estimate after a dot with two spaces on either side.
		waitFor(screen, "₹29 / month  ·  ≈ USD 0.35");
		find(screen, "₹299 / year  ·  ≈ USD 3.59");
		click(screen, "Pay ₹29");
		// The Pay button is disabled while the request runs; once it is enabled again, the answer
		// has been handled.
		waitFor(() -> find(screen, "Pay ₹29").isEnabled());
		Intent checkout = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, checkout.getAction());
		assertEquals("payments-app.example", checkout.getData().getHost());
		assertEquals("/pay.html", checkout.getData().getPath());
		click(screen, "Check payment status");
		waitFor(() -> find(screen, "Pay ₹29").isEnabled());
		// A status check with no payment keeps the screen open and leaves access inactive.
		assertFalse(screen.isFinishing());
		assertFalse(PaidAccess.isActive(screen));
	}

	@Test public void onlyHttpsLinksToThePayPageOrAListedHostOpen() throws Exception {
		session();
		// Only the third link may open. The first has the right host but another path, and the
		// second has the right path over plain http.
		String[] links = {"https://payments-app.example/other.html", "http://payments-app.example/pay.html",
			"https://sandbox.cashfree.com/order/1"};
		Backend.stop();
		try {
			for (String link : links) {
				// Answers /api/checkout with the link under test. Any other path gets an access
				// record whose expiry is 0, so the account stays unpaid.
				HttpsServer checkout = Backend.listen(exchange -> {
					byte[] body = (exchange.getRequestURI().getPath().equals("/api/checkout")
						? "{\"paid\": false, \"url\": \"" + link + "\"}"
						: "{\"account\": \"paid\", \"serverTime\": 1, \"expiresAt\": 0}").getBytes(StandardCharsets.UTF_8);
					// Closing each connection leaves no socket open when the server is stopped
					// after this link.
					exchange.getResponseHeaders().set("Connection", "close");
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
					exchange.close();
				});
				PaymentActivity screen = payment();
				click(screen, "Pay ₹29");
				waitFor(() -> find(screen, "Pay ₹29").isEnabled());
				Intent opened = shadowOf(screen).getNextStartedActivity();
				// Stopped for each link, before the next listen and before any assert can throw.
				checkout.stop(0);
				if (link.contains("cashfree")) assertEquals(link, opened.getDataString());
				else {
					assertNull(opened);
					find(screen, "Cashfree returned an invalid checkout link. Try again.");
				}
			}
		} finally {
			Backend.start();
		}
	}
}
