/*
 * Shows a plan picker for the paid tier and runs the purchase from a background thread. Every
 * state change rebuilds the whole screen through render, which reads plan, busy, sandbox, message
 * and localPrice. refresh checks the offline cache, then the server status, then asks for a
 * checkout order, whose link opens in a browser only if it is https and points at the app's pay
 * page or a listed payment host. onResume reruns the check, so returning from the browser sees a
 * finished payment; active access closes the screen with RESULT_OK.
 */
package app.norremex.tasbeeh;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

public final class PaymentActivity extends Activity {
  /**
   * Payment hosts a checkout link may point at, besides the app's own pay page.
   */
  private static final Set<String> HOSTS = Set.of(
      "payments.cashfree.com", "payments-test.cashfree.com",
      "sandbox.cashfree.com", "cfre.in");
  private String plan = "monthly";
  private boolean busy, sandbox;
  private String message = "";
  private LocalPrice localPrice;
  private LinearLayout page;
  private Button pay;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Saved state wins over the launch extra; any extra other than yearly leaves the monthly
    // default.
    if (saved != null) plan = saved.getString("plan", "monthly");
    else if ("yearly".equals(getIntent().getStringExtra("plan"))) plan = "yearly";
    render();
    // A null price keeps the INR-only labels; a loaded one rebuilds the screen with local
    // estimates.
    LocalPrice.load(this, price -> {
      if (price != null) { localPrice = price; render(); }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    refresh(false);
  }

  @Override
  protected void onSaveInstanceState(Bundle saved) {
    super.onSaveInstanceState(saved);
    saved.putString("plan", plan);
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private TextView text(String value, int size) {
    var label = new TextView(this);
    label.setText(value); label.setTextColor(0xFFEFF4EF); label.setTextSize(size);
    label.setGravity(Gravity.CENTER); label.setPadding(0, dp(6), 0, dp(6));
    page.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return label;
  }
  private Button button(String value, Runnable action) {
    var item = new Button(this); item.setAllCaps(false); item.setText(value);
    // Buttons are disabled while a check runs; render recreates them whenever busy changes.
    item.setTextColor(0xFFC4EFDB); item.setBackgroundColor(Color.TRANSPARENT); item.setEnabled(!busy);
    item.setOnClickListener(view -> action.run());
    page.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    return item;
  }

  private String payLabel() {
    return "Pay " + ("yearly".equals(plan) ? "₹299" : "₹29");
  }
  private void render() {
    var root = new ScrollView(this);
    root.setBackgroundResource(R.drawable.setup_background);
    root.setFitsSystemWindows(true);
    root.setFillViewport(true);
    page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setGravity(Gravity.CENTER);
    int width = getResources().getConfiguration().screenWidthDp;
    // Side padding keeps a column of about 420 dp: 900 dp wide gives (900 - 420) / 2 = 240, while
    // 360 dp gives -30 and falls back to 24.
    int side = Math.max(24, (width - 420) / 2);
    page.setPadding(dp(side), dp(24), dp(side), dp(24));
    root.addView(page);
    setContentView(root);
    text("The Truth Pro", 16);
    text("Payment", 31).setTypeface(Typeface.DEFAULT_BOLD);
    if (sandbox) text("Cashfree sandbox. Test payments do not unlock paid access.", 14);

    var group = new RadioGroup(this);
    var monthly = new RadioButton(this);
    // Ids 1 and 2 stand for monthly and yearly in both the initial check and the listener.
    monthly.setId(1);

    String inr = "₹29 / month";
    if (localPrice != null) {
      inr += "  ·  " + localPrice.estimate(
          29, getResources().getConfiguration().getLocales().get(0));
    }

    monthly.setText(inr);
    var yearly = new RadioButton(this);
    yearly.setId(2);

    inr = "₹299 / year";
    if (localPrice != null) {
      inr += "  ·  " + localPrice.estimate(
          299, getResources().getConfiguration().getLocales().get(0));
    }

    yearly.setText(inr);
    for (var option : new RadioButton[] { monthly, yearly }) {
      option.setTextColor(0xFFEFF4EF);
      option.setButtonTintList(ColorStateList.valueOf(0xFFC4EFDB));
      option.setMinHeight(dp(48));
      option.setEnabled(!busy);
      group.addView(option);
    }
    // The initial check runs before the listener is attached, so it does not fire while pay is
    // still unassigned; pay is set further down.
    group.check("monthly".equals(plan) ? 1 : 2);
    group.setOnCheckedChangeListener((radio, selected) -> {
      plan = selected == 1 ? "monthly" : "yearly";
      // Only the pay label follows the plan; the screen is not rebuilt.
      pay.setText(payLabel());
    });
    page.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    if (localPrice != null)
      text(new Languages(this).tr("Local amounts are estimates. Checkout is in INR."), 13);
    text("One payment per term. Renew manually.", 14);
    text("UPI · PhonePe, Google Pay, Paytm and other UPI apps", 14);
    text("Card, net banking and wallets where available", 13);

    pay = button(payLabel(), () -> refresh(true));
    var background = new GradientDrawable();
    background.setColor(busy ? 0xFF62746B : 0xFFC4EFDB);
    background.setCornerRadius(dp(24));
    pay.setBackground(background);
    pay.setTextColor(0xFF14261D);
    button("Check payment status", () -> refresh(false));
    if (busy) page.addView(new ProgressBar(this), dp(30), dp(30));
    else if (!message.isEmpty()) text(message, 14);
  }

  private void refresh(boolean start) {
    // A second tap or a resume during a running check is ignored.
    if (busy) return;
    busy = true; render();
    // The plan is captured before the thread starts, so a later radio change does not alter this
    // order.
    var requestedPlan = plan;
    new Thread(() -> {
      boolean active = PaidAccess.isActive(this);
      String checkout = null, note = "";
      boolean test = false;
      try {
        var access = new PaidAccess(this);
        // Status is fetched only when the cache shows no access, and the cache is read again
        // afterward because status rewrites it.
        if (!active) { access.status(); active = PaidAccess.isActive(this); }
        if (!active) {
          var order = access.checkout(start ? "start" : "status", requestedPlan);
          // Sandbox orders never unlock access: a paid test order only shows a note.
          test = "sandbox".equals(order.optString("mode"));
          if (order.optBoolean("paid")) {
            if (test) {
              note = "Test payment confirmed.";
            } else {
              access.status();
              active = PaidAccess.isActive(this);
            }
          } else if (start) {
            // A missing url gives an empty string, which fails the scheme check below and shows
            // the invalid-link message.
            checkout = order.optString("url");
          }
        }
      } catch (Exception e) {
        note = "Payment checkout is unavailable. Try again shortly.";
      }
      var sandboxMode = test; var finalNote = note; var activeResult = active; var link = checkout;
      runOnUiThread(() -> {
        // Results arriving after the screen is gone are dropped.
        if (isDestroyed() || isFinishing()) return;
        busy = false; sandbox = sandboxMode; message = finalNote;
        if (activeResult) { setResult(RESULT_OK); finish(); return; }
        render();
        if (link != null) {
          var uri = Uri.parse(link);
          // The app's own host counts only with the exact /pay.html path; listed payment hosts
          // accept any path.
          boolean trustedApp = "payments-app.example".equals(uri.getHost())
              && "/pay.html".equals(uri.getPath());
          if ("https".equals(uri.getScheme()) && (trustedApp || HOSTS.contains(uri.getHost()))) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
            catch (ActivityNotFoundException missing) {
              message = "Install or enable a browser on this device to open Cashfree.";
              render();
            }
          } else {
            message = "Cashfree returned an invalid checkout link. Try again.";
            render();
          }
        }
      });
    }).start();
  }
}
