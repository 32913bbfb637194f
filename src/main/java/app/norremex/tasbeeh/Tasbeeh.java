/*
 * Keeps a tasbeeh counter for five modes, loaded from and saved back to one JSON object. Each tap
 * is appended to the current mode's run with its day and step. Counts, targets and names all come
 * from that run and the step stored in the config. Taps also feed DailyProgress, which backs the
 * day totals, sessions and streak. A finished routine becomes a history entry and clears the run,
 * and serialize must be called to write the in-memory fields back before storing.
 */
package app.norremex.tasbeeh;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Counter state for all modes, kept in one JSON object: mode, goal, auto, vibration,
 * "run<mode>" taps as {"day", "step"}, "step<mode>", "name<mode>", "target", "customTarget",
 * "customSelection", "history" and "progress". */
final class Tasbeeh {
    /**
     * Mode labels; a mode is an index into this array, and SINGLE, FREE and CUSTOM name indexes 2
     * to 4.
     */
    static final String[] MODES = {"After Salah", "Equal sets", "Single dhikr", "Free count", "Custom routine"};
    static final String[] NAMES = {"SubhanAllah", "Alhamdulillah", "Allahu Akbar", "Astaghfirullah",
        "La ilaha illallah", "Hasbunallahu wa ni'mal wakeel",
        "La ilaha illa Anta, subhanaka inni kuntu minaz-zalimin",
        "SubhanAllahi wa bihamdihi", "La hawla wa la quwwata illa billah",
        "Allahumma salli \u2018ala Muhammad"};
    /**
     * Arabic text for the entry of NAMES at the same index; arabic() depends on the two arrays
     * staying aligned.
     */
    static final String[] ARABIC = {"\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u0650",
        "\u0627\u0644\u0652\u062d\u064e\u0645\u0652\u062f\u064f \u0644\u0650\u0644\u064e\u0651\u0647\u0650",
        "\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f",
        "\u0623\u064e\u0633\u0652\u062a\u064e\u063a\u0652\u0641\u0650\u0631\u064f \u0627\u0644\u0644\u064e\u0651\u0647\u064e",
        "\u0644\u064e\u0627 \u0625\u0650\u0644\u064e\u0670\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f",
        "\u062d\u064e\u0633\u0652\u0628\u064f\u0646\u064e\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0648\u064e\u0646\u0650\u0639\u0652\u0645\u064e \u0627\u0644\u0652\u0648\u064e\u0643\u0650\u064a\u0644\u064f",
        "\u0644\u064e\u0627 \u0625\u0650\u0644\u064e\u0670\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0623\u064e\u0646\u0652\u062a\u064e \u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e\u0643\u064e \u0625\u0650\u0646\u0650\u0651\u064a \u0643\u064f\u0646\u0652\u062a\u064f \u0645\u0650\u0646\u064e \u0627\u0644\u0638\u064e\u0651\u0627\u0644\u0650\u0645\u0650\u064a\u0646\u064e",
        "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u0648\u064e\u0628\u0650\u062d\u064e\u0645\u0652\u062f\u0650\u0647\u0650",
        "\u0644\u064e\u0627 \u062d\u064e\u0648\u0652\u0644\u064e \u0648\u064e\u0644\u064e\u0627 \u0642\u064f\u0648\u064e\u0651\u0629\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0628\u0650\u0627\u0644\u0644\u064e\u0651\u0647\u0650",
        "\u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0635\u064e\u0644\u0650\u0651 \u0639\u064e\u0644\u064e\u0649\u0670 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d"};
    static final int SINGLE = 2, FREE = 3, CUSTOM = 4;
    /**
     * One list of taps per mode, so switching modes keeps each mode's unfinished run.
     */
    final JSONArray[] runs = new JSONArray[MODES.length];
    /**
     * Tap target per mode; a zero target, as FREE starts with, means the count is never reached.
     * Only the SINGLE and CUSTOM entries are loaded and saved.
     */
    final int[] targets = {100, 100, 100, 0, 33};
    final String[] names = new String[MODES.length];
    /**
     * Selected dhikr for the custom routine, as indexes into NAMES in routine order.
     */
    final List<Integer> custom = new ArrayList<>();
    /**
     * Besides the fields mirrored here, this object holds each mode's current step directly, and
     * serialize writes into it so keys it does not handle are kept.
     */
    final JSONObject config;
    int mode, goal;
    boolean auto, vibration;
    final JSONArray history;
    final DailyProgress progress;

    Tasbeeh(String raw) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(raw);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        config = parsed;
        mode = config.optInt("mode", 0);
        goal = config.optInt("goal", 100);
        auto = config.optBoolean("auto", false);
        vibration = config.optBoolean("vibration", true);
        JSONArray savedHistory = config.optJSONArray("history");
        history = savedHistory == null ? new JSONArray() : savedHistory;
        for (int i = 0; i < MODES.length; i++) {
            JSONArray run = config.optJSONArray("run" + i);
            runs[i] = run == null ? new JSONArray() : run;
            names[i] = config.optString("name" + i, NAMES[0]);
        }
        targets[SINGLE] = config.optInt("target", 100);
        targets[CUSTOM] = config.optInt("customTarget", 33);
        JSONArray selection = config.optJSONArray("customSelection");
        // Out-of-range and repeated indexes are dropped and the first occurrences keep their
        // order, so [2, 2, 15, 0] becomes [2, 0].
        if (selection != null) for (int i = 0; i < selection.length(); i++) {
            int item = selection.optInt(i, -1);
            if (item >= 0 && item < NAMES.length && !custom.contains(item)) custom.add(item);
        }
        JSONObject savedProgress = config.optJSONObject("progress");
        progress = new DailyProgress(savedProgress == null ? new JSONObject() : savedProgress);
        // Runs after runs, names and custom are filled, since importProgress names taps through
        // nameAt.
        if (savedProgress == null) importProgress();
    }

    boolean routine() { return mode < SINGLE || mode == CUSTOM; }
    int stepCount() {
        // After Salah and Equal sets have three steps, a custom routine one per selected dhikr,
        // and the other modes one.
        return mode < SINGLE ? 3 : mode == CUSTOM ? custom.size() : 1;
    }

    boolean hasNext() { return step() + 1 < stepCount(); }
    int size() { return runs[mode].length(); }
    int targetAt(int step) {
        // After Salah splits 100 as 33, 33, 34; Equal sets uses 33 for each of its three steps.
        return mode < SINGLE ? (mode == 0 && step == 2 ? 34 : 33) : targets[mode];
    }

    int step() { return config.optInt("step" + mode, 0); }
    private void setStep(int step) { put(config, "step" + mode, step); }

    int countAt(int step) {
        int count = 0;
        JSONArray run = runs[mode];
        // Scans from the newest tap and stops at the first tap of an earlier step, relying on taps
        // being appended in step order; steps [0, 0, 1, 1, 1] give countAt(1) = 3 after three
        // checks, and countAt(0) = 2 after scanning the whole run.
        for (int i = run.length() - 1; i >= 0; i--) {
            int recorded = run.optJSONObject(i).optInt("step");
            if (recorded < step) break;
            if (recorded == step) count++;
        }
        return count;
    }

    int count() { return countAt(step()); }
    boolean reached() { return targetAt(step()) > 0 && count() >= targetAt(step()); }

    private String nameAt(int runMode, int step) {
        // The two fixed routines use the first three names by step, so step 1 is Alhamdulillah.
        if (runMode < SINGLE) return NAMES[step];
        return runMode == CUSTOM ? NAMES[custom.get(step)] : names[runMode];
    }

    String nameAt(int step) { return nameAt(mode, step); }
    String name() { return nameAt(step()); }

    String arabic() {
        String name = name();
        // A name that matches no built-in name, ignoring case, gives an empty string.
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equalsIgnoreCase(name)) return ARABIC[i];
        return "";
    }

    boolean add() { return add(LocalDate.now()); }

    /* Returns true only when this tap reaches the target; taps past the target are ignored. */
    boolean add(LocalDate day) {
        if (reached()) return false;
        JSONObject tap = new JSONObject();
        String today = day.toString();
        put(tap, "day", today);
        // The step is read before any auto-advance below, so the tap belongs to the step it
        // completed.
        put(tap, "step", step());
        runs[mode].put(tap);
        // Progress is credited under the current step's name before the step can move on.
        progress.add(today, name(), 1);
        boolean nowReached = reached();
        // Auto mode only moves between steps; on the last step the run stays reached until next()
        // or reset().
        if (nowReached && auto && hasNext()) setStep(step() + 1);
        return nowReached;
    }

    void undo() {
        if (size() == 0) return;
        // Read before removal so its day and step can be restored.
        JSONObject removed = runs[mode].optJSONObject(size() - 1);
        runs[mode].remove(size() - 1);
        // Stepping back first makes name() below give the removed tap's dhikr, and reverses an
        // auto-advance when the removed tap had completed the previous step.
        setStep(removed.optInt("step"));
        progress.add(removed.optString("day"), name(), -1);
    }

    void reset() {
        // Only the current mode's run and step are cleared; progress already credited for its taps
        // stays.
        runs[mode] = new JSONArray();
        setStep(0);
    }

    void selectCustom(List<Integer> selected) {
        // Mode is set before reset so the custom run is the one cleared; choosing the same list
        // again keeps its taps.
        mode = CUSTOM;
        if (custom.equals(selected)) return;
        reset();
        custom.clear(); custom.addAll(selected);
    }

    void next() {
        // Moves on without checking the target; a session is recorded only when moving past the
        // last step.
        if (hasNext()) { setStep(step() + 1); return; }
        String today = LocalDate.now().toString();
        JSONObject completed = new JSONObject();
        // Routines are logged under the mode label and single modes under the dhikr name; total is
        // the run's tap count, such as 100 for a full After Salah.
        put(completed, "name", routine() ? MODES[mode] : name());
        put(completed, "time", Instant.now().toString());
        put(completed, "day", today);
        put(completed, "total", size());
        history.put(completed);
        progress.completeSession(today);
        reset();
    }

    int[] todayStats() {
        LocalDate today = LocalDate.now();
        // Today's tap total, finished sessions and streak, in that order.
        return new int[]{progress.total(today), progress.sessions(today), progress.streak(today)};
    }

    /* Rebuilds progress from the saved history and the unfinished runs; used only when no
     * saved progress exists. */
    private void importProgress() {
        for (int h = 0; h < history.length(); h++) {
            JSONObject entry = history.optJSONObject(h);
            String day = entry.optString("day");
            String name = entry.optString("name");
            // Every history entry counts as a session on its day; only entries carrying a days
            // object of date-to-count pairs add taps.
            progress.completeSession(day);
            JSONObject days = entry.optJSONObject("days");
            if (days != null) for (Iterator<String> dates = days.keys(); dates.hasNext();) {
                String date = dates.next();
                progress.add(date, name, days.optInt(date));
            }
        }
        // Count the taps of the unfinished run in every mode.
        for (int i = 0; i < runs.length; i++) {
            JSONArray run = runs[i];
            for (int j = 0; j < run.length(); j++) {
                JSONObject tap = run.optJSONObject(j);
                // Each tap is credited under the name of the step it was made on.
                progress.add(tap.optString("day"), nameAt(i, tap.optInt("step")), 1);
            }
        }
    }

    String serialize() {
        // Copies each in-memory field back into config; step keys are already there because
        // setStep writes them directly.
        put(config, "mode", mode); put(config, "goal", goal);
        put(config, "auto", auto); put(config, "vibration", vibration);
        put(config, "history", history); put(config, "progress", progress.data);
        put(config, "target", targets[SINGLE]); put(config, "customTarget", targets[CUSTOM]);
        put(config, "customSelection", new JSONArray(custom));
        for (int i = 0; i < runs.length; i++) {
            put(config, "run" + i, runs[i]);
            put(config, "name" + i, names[i]);
        }
        return config.toString();
    }

    static void put(JSONObject object, String key, Object value) {
        // Turns org.json's checked exception into an unchecked one so callers need no try blocks.
        try { object.put(key, value); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
