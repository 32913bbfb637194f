/*
 * Builds the whole interface in code. Until setupDone is stored, it shows a setup card; after that
 * it keeps one frame (header, notice, scrolling body and LiquidNavigation) and refills only the
 * body for the current tab in render. Every handler changes a field or a preference, then calls
 * render, save or changed: save first stores the counter, and changed first reschedules prayer
 * alerts and refreshes widgets. Slow work (library load, place lookup, sync) runs on a named
 * thread and comes back through runOnUiThread. The loading, locating and syncing flags keep a
 * later render from starting that work a second time. The fields tab, sura, hadith, message,
 * cities and place carry page state from one render to the next.
 */
package app.norremex.tasbeeh;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's start: a first-run setup page, then the five tabs of LiquidNavigation. Every change
 * rebuilds the page through render; the counter is kept as Tasbeeh.serialize() under "tasbeeh" in
 * the "norremex" preferences.
 */
public final class MainActivity extends Activity {
	/**
	 * The position is the tab index render dispatches on: 0 prayers, 1 library, 2 counter, 3
	 * progress, anything else saved. Each string is both the title and the translation key.
	 */
	private static final String[] TABS = {"Prayers", "Quran", "Tasbeeh", "Progress", "Saved"};
	/**
	 * Indexed by the same slot as TABS in frame, so the two arrays must stay the same length and
	 * order.
	 */
	private static final int[] ICONS = {R.drawable.nav_prayers, R.drawable.nav_quran,
		R.drawable.nav_tasbeeh, R.drawable.nav_progress, R.drawable.nav_saved};
	/**
	 * A label's position is the value alertMode stores under PrayerAlerts.MODE, and the row
	 * compares it with the stored mode to mark the selected button.
	 */
	private static final String[] ALERTS = {"Off", "Beep", "Azan"};
	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult use to tell their
	 * callbacks apart.
	 */
	private static final int SETUP = 1, LOCATION = 2, NOTIFICATIONS = 3;
	/**
	 * ARGB colours. The 0xff top byte makes each fully opaque.
	 */
	private static final int INK = 0xff17392e, PAPER = 0xfff8f8ef, GREEN = 0xff1e6b4a;
	private SharedPreferences prefs;
	private Languages language;
	private Tasbeeh tasbeeh;
	private LinearLayout body;
	private TextView title, notice;
	private LiquidNavigation navigation;
	/**
	 * tab starts at 2, the counter. frameLanguage -1 means no frame is built, so the next render
	 * after setup builds one. sura 0 means the sura list, and 1 to 114 means that sura.
	 */
	private int tab = 2, frameLanguage = -1, sura;
	/**
	 * message holds an untranslated key that render passes through tr, and an empty one hides the
	 * notice. place null means no lookup has finished for the stored location.
	 */
	private String message = "", place;
	/**
	 * Search results, one button each on the prayers page; store empties the list once a city or
	 * fix is chosen.
	 */
	private List<PrayerPlaces.City> cities = new ArrayList<>();
	private QuranBook quran;
	private List<String[]> hadiths;
	/**
	 * hadith picks the library half; loading, locating and syncing mark a background thread in
	 * flight.
	 */
	private boolean hadith, loading, locating, syncing;
	/**
	 * Today's total, sessions and streak merged across devices, in that order, together with the
	 * account id they were fetched for.
	 */
	private int[] allDevices;
	private String allDevicesAccount;

	/**
	 * No render happens here: onResume always follows onCreate, and its changed call draws the
	 * first page.
	 */
	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		prefs = getSharedPreferences("norremex", MODE_PRIVATE);
		language = new Languages(this);
		AccessRefreshJob.ensureScheduled(this);
		// "{}" gives a fresh counter on first run.
		tasbeeh = new Tasbeeh(prefs.getString("tasbeeh", "{}"));
		// The frame does not exist yet here, so this only sets tab before the first render.
		openPrayers(getIntent());
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so getIntent keeps returning the latest one.
		setIntent(intent);
		openPrayers(intent);
	}

	@Override protected void onResume() {
		super.onResume();
		// All-device totals belong to the account they were synced with: a sign-out or another sign-in drops them.
		if (allDevices != null && !Objects.equals(account(), allDevicesAccount)) allDevices = null;
		// Paid access, the session or a permission may have changed while another screen was open.
		changed();
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Setup ends once AccountActivity returns, whether or not the user signed in.
		if (request == SETUP) prefs.edit().putBoolean("setupDone", true).apply();
	}

	@Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		boolean granted = false;
		// Any one granted result counts, so for location either fine or coarse is enough. An empty
		// results array, which a cancelled request gives, leaves this false.
		for (int result : results) granted |= result == PackageManager.PERMISSION_GRANTED;
		// Otherwise (denied location, or the notification answer) the page and alerts are
		// refreshed with whatever was granted.
		if (request == LOCATION && granted) locate();
		else changed();
	}

	/**
	 * Only an intent carrying OPEN_PRAYERS set to true switches tabs; onResume's render then draws
	 * the prayers page.
	 */
	private void openPrayers(Intent intent) {
		if (!intent.getBooleanExtra(PrayerWidget.OPEN_PRAYERS, false)) return;
		tab = 0;
		// With a frame already built, the navigation's drop also moves to Prayers, using the same
		// call the tab taps use.
		if (navigation != null) navigation.select(0, navigation.selectionPosition());
	}

	private String tr(String s) { return language.tr(s); }

	/**
	 * Converts dp to pixels for this screen, for example density 2.0 turns dp(18) into 36 px.
	 */
	private int dp(int value) {
		return Math.round(getResources().getDisplayMetrics().density * value);
	}

	private TextView text(String value, int size) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(size);
		// frameLanguage is below zero only on the setup card, whose glass background takes light
		// text. The tabs use INK on PAPER.
		view.setTextColor(frameLanguage < 0 ? 0xfff0f2f4 : INK);
		if (size >= 20) view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setPadding(0, dp(4), 0, dp(4));
		// Adds the view to whatever body is current, so it must run after setup or frame has set
		// body.
		body.addView(view);
		return view;
	}

	private Button button(String label, Runnable action) {
		return button(body, label, false, action);
	}

	/**
	 * Inside body a button spans the full width. Inside a row it gets weight 1, so the row's
	 * buttons share its width equally.
	 */
	private Button button(LinearLayout parent, String label, boolean selected, Runnable action) {
		Button button = new Button(this);
		button.setAllCaps(false);
		button.setText(tr(label));
		GradientDrawable background = new GradientDrawable();
		background.setColor(selected ? INK : 0xffdcefe4);
		background.setCornerRadius(dp(18));
		button.setBackground(background);
		button.setTextColor(selected ? PAPER : INK);
		button.setOnClickListener(view -> action.run());
		LinearLayout.LayoutParams parameters = parent == body
			? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
		parameters.setMargins(dp(2), dp(4), dp(2), dp(4));
		parent.addView(button, parameters);
		return button;
	}

	private LinearLayout row() {
		LinearLayout row = new LinearLayout(this);
		body.addView(row);
		return row;
	}

	private EditText field(String hint, int type, String value) {
		EditText field = new EditText(this);
		field.setSingleLine(true);
		field.setInputType(type);
		field.setHint(tr(hint));
		field.setText(value);
		field.setTextColor(INK);
		body.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		return field;
	}

	/**
	 * checked -1 leaves nothing preselected. The dialog is dismissed before pick runs, because
	 * pick usually re-renders the page behind it.
	 */
	private void choose(String heading, String[] items, int checked, IntConsumer pick) {
		new AlertDialog.Builder(this).setTitle(tr(heading)).setSingleChoiceItems(items, checked,
			(dialog, which) -> { dialog.dismiss(); pick.accept(which); }).show();
	}

	/**
	 * Every counter change is serialized before redrawing, so a restart reads back the same state.
	 */
	private void save() {
		prefs.edit().putString("tasbeeh", tasbeeh.serialize()).apply();
		render();
	}

	private void render() {
		// Until setup ends, every render, including one after a language tap, rebuilds the setup
		// card.
		if (!prefs.getBoolean("setupDone", false)) { setup(); return; }
		// The frame (header, page and navigation) is kept, so the navigation's drop can glide.
		if (frameLanguage != language.index) frame();
		title.setText(tr(TABS[tab]));
		body.removeAllViews();
		if (tab == 0) prayers();
		else if (tab == 1) library();
		else if (tab == 2) counter();
		else if (tab == 3) progress();
		else saved();
		// The message shows above the scrolling page, so it is in view wherever the tapped button was.
		notice.setText(tr(message));
		notice.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Resetting frameLanguage means the first render after setupDone builds the frame afresh.
	 */
	private void setup() {
		frameLanguage = -1;
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundResource(R.drawable.setup_background);
		root.setFitsSystemWindows(true);
		root.setLayoutDirection(rtl());
		body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setGravity(Gravity.CENTER);
		body.setBackgroundResource(R.drawable.setup_glass);
		body.setPadding(dp(24), dp(24), dp(24), dp(24));
		FrameLayout.LayoutParams card = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
		card.setMargins(dp(24), 0, dp(24), 0);
		root.addView(body, card);
		ImageView icon = new ImageView(this);
		icon.setImageResource(R.drawable.truth_pro_icon);
		body.addView(icon, dp(72), dp(72));
		text(getString(R.string.app_name), 30).setGravity(Gravity.CENTER);
		text(tr("Choose your language"), 16).setGravity(Gravity.CENTER);
		for (int i = 0; i < Languages.NAMES.length; i++) {
			int choice = i;
			// The button for the current language is drawn selected, and tapping another one
			// stores it and redraws the card.
			button(body, Languages.NAMES[i], i == language.index, () -> setLanguage(choice));
		}
		// setupDone is written only when AccountActivity returns to onActivityResult, so leaving
		// by Back here keeps the setup card.
		button("Continue", () -> startActivityForResult(
			new Intent(this, AccountActivity.class).putExtra("setup", true), SETUP));
		ImageView maker = new ImageView(this);
		maker.setImageResource(R.drawable.norremex);
		FrameLayout.LayoutParams bottom = new FrameLayout.LayoutParams(dp(96), dp(32),
			Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		bottom.bottomMargin = dp(24);
		root.addView(maker, bottom);
		setContentView(root);
	}

	/**
	 * Languages at indexes 2 and 3 lay out right to left, and all others left to right.
	 */
	private int rtl() {
		return language.index == 2 || language.index == 3 ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
	}

	private void setLanguage(int index) {
		prefs.edit().putString("uiLanguage", Languages.IDS[index]).apply();
		// ui.txt is read only when the language changes, not on every render.
		language = new Languages(this);
		// The place name was built with the old locale and "Near" prefix, so it is looked up
		// again.
		place = null;
		render();
	}

	private void frame() {
		// Recording the index stops render from rebuilding the frame until the language changes.
		frameLanguage = language.index;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(PAPER);
		root.setFitsSystemWindows(true);
		root.setLayoutDirection(rtl());
		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(16), dp(8), dp(12), 0);
		root.addView(header);
		LinearLayout names = new LinearLayout(this);
		names.setOrientation(LinearLayout.VERTICAL);
		header.addView(names, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		TextView app = new TextView(this);
		app.setText(R.string.app_name);
		app.setTextColor(GREEN);
		app.setTypeface(Typeface.DEFAULT_BOLD);
		names.addView(app);
		title = new TextView(this);
		title.setTextSize(24);
		title.setTextColor(INK);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		names.addView(title);
		button(header, "Language", false, () -> choose("Language", Languages.NAMES, language.index,
			this::setLanguage));
		button(header, "Account", false, () -> startActivity(new Intent(this, AccountActivity.class)));
		notice = new TextView(this);
		notice.setTextColor(INK);
		notice.setPadding(dp(20), dp(4), dp(20), dp(4));
		root.addView(notice);
		ScrollView scroll = new ScrollView(this);
		body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(20), dp(8), dp(20), dp(24));
		scroll.addView(body);
		// A zero height with weight 1 lets the scroll take all the height between header and
		// navigation.
		root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		navigation = new LiquidNavigation(this);
		// Each tab handler moves the drop, switches tab, clears any notice, then redraws only the
		// body.
		for (int slot = 0; slot < TABS.length; slot++) {
			int index = slot;
			navigation.addTab(slot, tr(TABS[slot]), ICONS[slot], () -> {
				navigation.select(index, navigation.selectionPosition());
				tab = index;
				message = "";
				render();
			});
		}
		// Marks the current tab while the frame is built, passing -1 where the taps pass the
		// current selection position.
		navigation.select(tab, -1);
		root.addView(navigation, new LinearLayout.LayoutParams(MATCH_PARENT, dp(78)));
		setContentView(root);
	}

	private void counter() {
		button(tr("Mode") + ": " + language.list(Tasbeeh.MODES)[tasbeeh.mode], () -> choose("Mode",
			language.list(Tasbeeh.MODES), tasbeeh.mode, index -> { tasbeeh.mode = index; save(); }));
		// SINGLE and CUSTOM add their own editors above the counter. Other modes go straight to
		// it.
		if (tasbeeh.mode == Tasbeeh.SINGLE) {
			button("Choose dhikr", () -> choose("Choose dhikr", Tasbeeh.NAMES, -1, index -> {
				rename(Tasbeeh.NAMES[index]);
				save();
			}));
			EditText name = field("Or type a name", InputType.TYPE_CLASS_TEXT, tasbeeh.names[Tasbeeh.SINGLE]);
			EditText target = field("Target", InputType.TYPE_CLASS_NUMBER, "" + tasbeeh.targets[Tasbeeh.SINGLE]);
			button("Save", () -> {
				String typed = name.getText().toString().trim();
				if (!typed.isEmpty()) rename(typed);
				// Blank, zero or unreadable input keeps the old target.
				tasbeeh.targets[Tasbeeh.SINGLE] = positive(target, tasbeeh.targets[Tasbeeh.SINGLE]);
				save();
			});
		} else if (tasbeeh.mode == Tasbeeh.CUSTOM) {
			button("Choose dhikrs in order", this::chooseCustom);
			EditText target = field("Target of each set", InputType.TYPE_CLASS_NUMBER,
				"" + tasbeeh.targets[Tasbeeh.CUSTOM]);
			button("Save", () -> {
				tasbeeh.targets[Tasbeeh.CUSTOM] = positive(target, tasbeeh.targets[Tasbeeh.CUSTOM]);
				save();
			});
			// Without a selection there is no dhikr to count.
			if (tasbeeh.custom.isEmpty()) return;
		}
		text(tasbeeh.name(), 22).setGravity(Gravity.CENTER);
		if (!tasbeeh.arabic().isEmpty()) text(tasbeeh.arabic(), 26).setGravity(Gravity.CENTER);
		// Free count shows the bare number. Other modes show count over the current step's target,
		// such as "32 / 33".
		text(tasbeeh.mode == Tasbeeh.FREE ? "" + tasbeeh.count()
			: tasbeeh.count() + " / " + tasbeeh.targetAt(tasbeeh.step()), 40)
			.setGravity(Gravity.CENTER);
		// step is zero-based, so the first of three sets reads "Set 1 of 3". A single set shows no
		// line.
		if (tasbeeh.stepCount() > 1)
			text(String.format(language.locale, tr("Set %d of %d"), tasbeeh.step() + 1, tasbeeh.stepCount()), 16)
				.setGravity(Gravity.CENTER);
		Button tap = new Button(this);
		tap.setAllCaps(false);
		tap.setText(tr("Tap"));
		tap.setTextSize(24);
		tap.setTextColor(PAPER);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(GREEN);
		tap.setBackground(circle);
		tap.setOnClickListener(view -> {
			// Vibrates for 250 ms only when add returns true and vibration is on. The counter is
			// saved either way.
			if (tasbeeh.add() && tasbeeh.vibration) getSystemService(Vibrator.class)
				.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
			save();
		});
		LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(200), dp(200));
		size.gravity = Gravity.CENTER;
		size.setMargins(0, dp(12), 0, dp(12));
		body.addView(tap, size);
		LinearLayout actions = row();
		button(actions, "Undo", false, () -> { tasbeeh.undo(); save(); });
		button(actions, "Reset", false, () -> { tasbeeh.reset(); save(); });
		// The label reads "Complete" when no set follows, and in either case the same next call
		// runs.
		button(actions, tasbeeh.hasNext() ? "Next set" : "Complete", false, () -> { tasbeeh.next(); save(); });
		LinearLayout toggles = row();
		button(toggles, "Auto-advance", tasbeeh.auto, () -> { tasbeeh.auto = !tasbeeh.auto; save(); });
		// The start icon shows whether vibration is on.
		button(toggles, "Vibration", tasbeeh.vibration, () -> { tasbeeh.vibration = !tasbeeh.vibration; save(); })
			.setCompoundDrawablesRelativeWithIntrinsicBounds(tasbeeh.vibration ? R.drawable.ic_vibration_on
				: R.drawable.ic_vibration_off, 0, 0, 0);
	}

	/** Taps keep no name, so another single dhikr starts a fresh run, as a new custom selection does. */
	private void rename(String name) {
		// Re-choosing the current name keeps the count, and only a different name resets it.
		if (!name.equals(tasbeeh.names[Tasbeeh.SINGLE])) tasbeeh.reset();
		tasbeeh.names[Tasbeeh.SINGLE] = name;
	}

	/** The field's number when it is above zero, else the value it had. */
	private static int positive(EditText field, int previous) {
		try {
			int value = Integer.parseInt(field.getText().toString().trim());
			return value > 0 ? value : previous;
		} catch (NumberFormatException ignored) {
			return previous;
		}
	}

	private void chooseCustom() {
		// Dhikrs join the routine in the order they are ticked.
		List<Integer> order = new ArrayList<>(tasbeeh.custom);
		boolean[] checked = new boolean[Tasbeeh.NAMES.length];
		// Pre-ticks the current routine so that editing starts from it.
		for (int index : order) checked[index] = true;
		new AlertDialog.Builder(this).setTitle(tr("Choose dhikrs in order"))
			.setMultiChoiceItems(Tasbeeh.NAMES, checked, (dialog, which, on) -> {
				if (on) order.add(which);
				else order.remove(Integer.valueOf(which));
			})
			.setPositiveButton(tr("Save"), (dialog, which) -> { tasbeeh.selectCustom(order); save(); })
			.show();
	}

	private void progress() {
		// stats holds today's total, session count and streak, in that order.
		int[] stats = tasbeeh.todayStats();
		text(tr("Today") + ": " + stats[0], 22);
		text(tr("Sessions") + ": " + stats[1], 16);
		text(tr("Streak") + ": " + stats[2] + " " + tr("days"), 16);
		text(tr("Daily goal") + ": " + stats[0] + " / " + tasbeeh.goal, 16);
		EditText goal = field("Daily goal", InputType.TYPE_CLASS_NUMBER, "" + tasbeeh.goal);
		button("Save", () -> { tasbeeh.goal = positive(goal, tasbeeh.goal); save(); });
		// Today's count for each dhikr name.
		for (Map.Entry<String, Integer> count : tasbeeh.progress.counts(LocalDate.now()).entrySet())
			text(count.getKey() + ": " + count.getValue(), 15);
		// Without a saved session, only the sign-in button is shown, with no sync or cross-device
		// totals.
		if (!AccountActivity.hasSavedSession(this)) {
			button("Sign in to sync", () -> startActivity(new Intent(this, AccountActivity.class)));
			return;
		}
		// Disabled while a sync runs, so that syncing guard and button agree.
		button(syncing ? "Syncing…" : "Sync", this::sync).setEnabled(!syncing);
		if (allDevices != null) {
			text(tr("All devices"), 20);
			text(tr("Today") + ": " + allDevices[0], 16);
			text(tr("Sessions") + ": " + allDevices[1], 16);
			text(tr("Streak") + ": " + allDevices[2] + " " + tr("days"), 16);
		}
	}

	private void sync() {
		if (syncing) return;
		syncing = true;
		message = "";
		// The random id is only the default: once stored, every later sync reuses the same device
		// id.
		String device = prefs.getString("deviceId", UUID.randomUUID().toString());
		prefs.edit().putString("deviceId", device).apply();
		// A string copy is taken on the main thread, so the worker never touches the live progress
		// object.
		String snapshot = tasbeeh.progress.data.toString();
		// Redraws at once to show the disabled "Syncing…" button.
		render();
		new Thread(() -> {
			int[] totals = null;
			// Read together with the totals, so onResume can tell when they belong to another
			// account.
			String account = account();
			try {
				JSONArray snapshots = new PaidAccess(this).syncHistory(account, device, new JSONObject(snapshot));
				// Merging adds, so the other devices go into a copy and the saved progress stays as it is.
				DailyProgress all = new DailyProgress(new JSONObject(snapshot));
				for (int i = 0; i < snapshots.length(); i++) {
					JSONObject other = snapshots.getJSONObject(i);
					// This device's own snapshot is skipped, because the local copy already holds
					// it and merging would count it twice.
					if (!device.equals(other.optString("device"))) all.merge(other.optJSONObject("snapshot"));
				}
				LocalDate today = LocalDate.now();
				totals = new int[]{all.total(today), all.sessions(today), all.streak(today)};
			} catch (Exception failed) {
				// totals stays null, and the failure message shows.
			}
			int[] result = totals;
			runOnUiThread(() -> {
				syncing = false;
				// On failure the earlier allDevices totals stay as they were.
				if (result == null) message = "Sync failed. Please try again.";
				else { allDevices = result; allDevicesAccount = account; }
				// The worker can finish after the activity is gone, and then nothing is drawn.
				if (!isDestroyed()) render();
			});
		}, "tasbeeh-sync").start();
	}

	/** The signed-in user's id, or null without a readable session. */
	private String account() {
		// Any failure, whether a missing secret, bad JSON or no user id, gives null.
		try {
			return new JSONObject(AccountActivity.readSecret(
				getSharedPreferences("account", MODE_PRIVATE), "session")).getJSONObject("user").getString("id");
		} catch (Exception none) {
			return null;
		}
	}

	private void saved() {
		if (tasbeeh.history.length() == 0) text(tr("No saved sessions yet."), 16);
		// Walks the history backwards so the newest session is listed first.
		for (int i = tasbeeh.history.length() - 1; i >= 0; i--) {
			JSONObject entry = tasbeeh.history.optJSONObject(i);
			// The name goes through tr, so stored keys such as a routine name show translated.
			text(tr(entry.optString("name")), 18).setTypeface(Typeface.DEFAULT_BOLD);
			text(entry.optString("day") + " · " + entry.optInt("total"), 14);
		}
	}

	private boolean granted(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private void prayers() {
		// A stored fix counts only if it was set by hand or a location permission is still
		// granted, so revoking the permission hides a device location.
		boolean located = prefs.getLong("locatedAt", 0) != 0 && (prefs.getBoolean("manualLocation", false)
			|| granted(Manifest.permission.ACCESS_COARSE_LOCATION) || granted(Manifest.permission.ACCESS_FINE_LOCATION));
		// Coordinates are stored as raw double bits. With nothing stored, both read as 0.0 but
		// located is false.
		double lat = Double.longBitsToDouble(prefs.getLong("lat", 0));
		double lon = Double.longBitsToDouble(prefs.getLong("lon", 0));
		// Starts one lookup per stored place, and locating stops repeated renders from starting
		// more while it runs.
		if (located && place == null && !locating) lookUpPlace(lat, lon);
		if (located && place != null && !place.isEmpty()) text(place, 16);
		button("Use my location", this::locate);
		EditText search = field("Search city", InputType.TYPE_CLASS_TEXT, "");
		search.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.edit_location, 0, 0, 0);
		button("Search", () -> { cities = PrayerPlaces.search(this, search.getText().toString().trim()); render(); });
		for (PrayerPlaces.City city : cities)
			button(city.label(language.locale), () -> store(city.lat, city.lon, city.zone));
		int method = prefs.getInt("method", 0);
		boolean hanafi = prefs.getBoolean("hanafi", true);
		button(tr("Method") + ": " + language.list(NamazSchedule.METHODS)[method], () -> choose("Method",
			language.list(NamazSchedule.METHODS), method, index -> {
				prefs.edit().putInt("method", index).apply();
				changed();
			}));
		LinearLayout school = row();
		button(school, "Hanafi", hanafi, () -> { prefs.edit().putBoolean("hanafi", true).apply(); changed(); });
		button(school, "Shafi", !hanafi, () -> { prefs.edit().putBoolean("hanafi", false).apply(); changed(); });
		// Without paid access only the times are withheld, while the alert and widget sections
		// still follow.
		if (!PaidAccess.isActive(this)) {
			text(tr("Prayer times need paid access."), 16);
			button("Paid access", () -> startActivity(new Intent(this, AccountActivity.hasSavedSession(this)
				? PaymentActivity.class : AccountActivity.class)));
		} else if (located) {
			times(lat, lon, method, hanafi);
		} else text(tr("Tap to set location"), 16);
		text(tr("Prayer alerts"), 20);
		int mode = prefs.getInt(PrayerAlerts.MODE, PrayerAlerts.OFF);
		LinearLayout alerts = row();
		for (int i = 0; i < ALERTS.length; i++) {
			int choice = i;
			button(alerts, ALERTS[i], i == mode, () -> alertMode(choice));
		}
		// Tests the mode captured when the page was drawn, which the alert buttons keep current by
		// re-rendering.
		button("Test alert", () -> PrayerAlerts.test(this, mode));
		text(tr("Widgets"), 20);
		for (PrayerWidget.Style style : PrayerWidget.Style.values()) {
			text(style.name, 16);
			body.addView(PrayerWidget.preview(this, style, body));
			button("Add to home screen", () -> {
				// A false result means the launcher cannot pin widgets, so the notice explains it.
				// Otherwise the launcher shows its own prompt.
				if (!AppWidgetManager.getInstance(this).requestPinAppWidget(
						new ComponentName(this, style.provider), null, null)) {
					message = "This launcher cannot add widgets from the app.";
					render();
				}
			});
		}
	}

	private void times(double lat, double lon, int method, boolean hanafi) {
		ZoneId zone = PrayerPlaces.zone(prefs);
		Instant now = Instant.now();
		LocalDate today = now.atZone(zone).toLocalDate();
		// Yesterday, today and tomorrow are computed so that upcoming can find the next prayer
		// across midnight, though only today is listed.
		Instant[][] days = new Instant[3][];
		for (int day = 0; day < 3; day++)
			days[day] = NamazSchedule.times(lat, lon, today.plusDays(day - 1), method, hanafi);
		NamazSchedule.Upcoming upcoming = NamazSchedule.upcoming(now, days);
		DateTimeFormatter format = DateTimeFormatter.ofPattern("h:mm a", language.locale);
		for (int i = 0; i < NamazSchedule.LABELS.length; i++) {
			TextView line = text(tr(NamazSchedule.LABELS[i]) + "   "
				+ (days[1][i] == null ? "—" : format.format(days[1][i].atZone(zone))), 18);
			// The reference check highlights a row only when the upcoming prayer is in today's
			// schedule, not tomorrow's.
			if (upcoming != null && upcoming.schedule == days[1] && upcoming.index == i) line.setTextColor(GREEN);
		}
		if (upcoming == null) text(tr("Prayer times unavailable"), 16);
		else {
			ZonedDateTime time = upcoming.time.atZone(zone);
			// After today's last prayer the next one falls on a later date, so the line reads
			// "Tomorrow:".
			text(tr(time.toLocalDate().isAfter(today) ? "Tomorrow: " : "Next: ")
				+ tr(NamazSchedule.LABELS[upcoming.index]) + " · " + format.format(time), 16).setTextColor(GREEN);
		}
	}

	private void locate() {
		// Either permission is enough, and the request asks for both.
		if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION);
			return;
		}
		LocationManager manager = getSystemService(LocationManager.class);
		Location best = null;
		// Takes the newest last-known fix among enabled providers. No fresh fix is requested, so a
		// device with none gets the notice.
		for (String provider : manager.getProviders(true)) {
			Location found = manager.getLastKnownLocation(provider);
			if (found != null && (best == null || found.getTime() > best.getTime())) best = found;
		}
		if (best == null) {
			message = "Location unavailable. Search for your city instead.";
			render();
		} else store(best.getLatitude(), best.getLongitude(), null);
	}

	/** A null zone stores a device location; a city's zone stores a manual one. */
	private void store(double lat, double lon, String zone) {
		// Raw long bits store each double exactly. locatedAt makes the location count as set.
		SharedPreferences.Editor editor = prefs.edit().putLong("lat", Double.doubleToRawLongBits(lat))
			.putLong("lon", Double.doubleToRawLongBits(lon)).putLong("locatedAt", System.currentTimeMillis())
			.putBoolean("manualLocation", zone != null);
		if (zone != null) editor.putString("manualZone", zone);
		editor.apply();
		// Clearing cities hides the search results, and clearing place makes the prayers page look
		// up the new one.
		cities = new ArrayList<>();
		place = null;
		message = "";
		changed();
	}

	private void lookUpPlace(double lat, double lon) {
		locating = true;
		// Locale and prefix are read on the main thread before the worker starts.
		Locale locale = language.locale;
		String prefix = tr("Near");
		new Thread(() -> {
			String found = PrayerPlaces.locality(this, lat, lon, locale, prefix);
			runOnUiThread(() -> {
				locating = false;
				place = found;
				if (!isDestroyed()) render();
			});
		}, "prayer-place").start();
	}

	private void alertMode(int mode) {
		prefs.edit().putInt(PrayerAlerts.MODE, mode).apply();
		// Turning alerts on from Android 13 asks for notification permission. changed runs without
		// waiting, and the permission answer calls changed again.
		if (mode != PrayerAlerts.OFF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& !granted(Manifest.permission.POST_NOTIFICATIONS))
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
		changed();
	}

	/**
	 * Alerts and widgets are brought up to date from the newest preferences before the page is
	 * redrawn.
	 */
	private void changed() {
		PrayerAlerts.schedule(this);
		PrayerWidget.refresh(this);
		render();
	}

	private void library() {
		LinearLayout switcher = row();
		button(switcher, "Quran", !hadith, () -> { hadith = false; render(); });
		button(switcher, "Hadith", hadith, () -> { hadith = true; render(); });
		// Both halves come from one load, so either being missing triggers it, and the loading
		// flag stops repeats.
		if (quran == null || hadiths == null) {
			text(tr("Loading…"), 16);
			load();
		} else if (hadith) {
			for (String[] entry : hadiths) {
				text(entry[0], 18).setTypeface(Typeface.DEFAULT_BOLD);
				text(entry[1], 15);
				text(entry[2], 13).setTextColor(GREEN);
			}
		} else if (sura == 0) {
			// Sura arrays are indexed 1 to 114, and index 0 is not used.
			for (int index = 1; index <= 114; index++) {
				int pick = index;
				button(index + ". " + quran.names[index] + " · " + quran.arabicNames[index] + "\n"
					+ quran.meanings[index], () -> { sura = pick; render(); });
			}
		} else {
			button("Back to suras", () -> { sura = 0; render(); });
			text(quran.names[sura] + " · " + quran.arabicNames[sura], 22);
			text(Languages.EDITIONS[language.index], 13);
			if (quran.openings[sura] != null) verse(quran.openings[sura]);
			// Verse arrays are indexed from 1, so a sura of n verses has length n + 1.
			for (int aya = 1; aya < quran.verses[sura].length; aya++) {
				// Verses the bundled text lacks are left out.
				if (quran.verses[sura][aya] == null) continue;
				// Formatting with the UI locale gives the verse number in that language's digits.
				text(String.format(language.locale, "%d", aya), 13);
				verse(quran.verses[sura][aya]);
				// Arabic shows the text alone.
				if (language.index != 2) text(quran.translation(getAssets(),
					"quran-" + Languages.IDS[language.index], sura, aya), 16);
			}
		}
	}

	private void verse(String arabic) {
		TextView view = text(arabic, 26);
		view.setTypeface(quran.font);
		view.setTextDirection(View.TEXT_DIRECTION_RTL);
	}

	/** Reads the Quran and the hadith library once, off the main thread. */
	private void load() {
		if (loading) return;
		loading = true;
		new Thread(() -> {
			QuranBook book = null;
			List<String[]> entries = new ArrayList<>();
			// Try-with-resources closes the cursor and then the database, even when reading fails.
			try (SQLiteDatabase database = HadithStore.open(this);
				 Cursor rows = database.rawQuery("SELECT title, text, source FROM hadith ORDER BY id", null)) {
				while (rows.moveToNext()) entries.add(new String[]{rows.getString(0), rows.getString(1), rows.getString(2)});
				// The Quran is read after the hadiths, and any exception from either leaves book
				// null.
				book = new QuranBook(getAssets());
			} catch (Exception e) {
				entries = null;
			}
			QuranBook loaded = book;
			List<String[]> library = entries;
			runOnUiThread(() -> {
				// After a failure loading stays set, so the tab shows the message instead of retrying.
				quran = loaded;
				hadiths = library;
				// Only a failed Quran read is reported here, since the catch also leaves book
				// null.
				if (loaded == null) message = "The library could not be opened.";
				else loading = false;
				if (!isDestroyed()) render();
			});
		}, "library").start();
	}
}
