/*
 * Keeps per-day tally data in a JSON object keyed by ISO date, where each day holds a "counts" map
 * from id to total and a "sessions" number. add and completeSession write into the shared data
 * object and create days on demand. counts, total and streak read that data back. merge folds
 * another object of the same shape in by addition.
 */
package app.norremex.tasbeeh;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class DailyProgress {
	final JSONObject data;

	DailyProgress(JSONObject data) {
		this.data = data;
	}

	void add(String date, String id, int amount) {
		JSONObject day = getOrCreate(date);
		JSONObject counts = day.optJSONObject("counts");
		if (counts == null) {
			counts = new JSONObject();
			Tasbeeh.put(day, "counts", counts);
		}
		// Negative amounts subtract; a count that reaches zero or below is removed, so stored
		// counts stay positive.
		int value = counts.optInt(id) + amount;
		if (value > 0) Tasbeeh.put(counts, id, value);
		else counts.remove(id);
	}

	void completeSession(String date) {
		JSONObject day = getOrCreate(date);
		Tasbeeh.put(day, "sessions", day.optInt("sessions") + 1);
	}

	int sessions(LocalDate date) {
		JSONObject day = data.optJSONObject(date.toString());
		return day == null ? 0 : day.optInt("sessions");
	}

	Map<String, Integer> counts(LocalDate date) {
		Map<String, Integer> result = new LinkedHashMap<>();
		JSONObject day = data.optJSONObject(date.toString());
		if (day == null) return result;
		JSONObject counts = day.optJSONObject("counts");
		if (counts != null) {
			for (Iterator<String> keys = counts.keys(); keys.hasNext(); ) {
				String key = keys.next();
				result.put(key, counts.optInt(key));
			}
		}
		return result;
	}

	int total(LocalDate date) {
		int sum = 0;
		for (int value : counts(date).values()) sum += value;
		return sum;
	}

	int streak(LocalDate today) {
		// A day with no counts yet does not break the streak. With today at 0, yesterday at 5 and
		// the day before at 3, the walk starts yesterday and returns 2.
		LocalDate day = total(today) > 0 ? today : today.minusDays(1);
		int days = 0;
		while (total(day) > 0) {
			days++;
			day = day.minusDays(1);
		}
		return days;
	}

	void merge(JSONObject other) {
		if (other == null) return;
		for (Iterator<String> dates = other.keys(); dates.hasNext(); ) {
			String date = dates.next();
			JSONObject source = other.optJSONObject(date);
			if (source == null) continue;
			JSONObject target = getOrCreate(date);
			// Sessions and counts are added rather than replaced, so merging the same data twice
			// doubles it.
			Tasbeeh.put(target, "sessions", target.optInt("sessions") + source.optInt("sessions"));
			JSONObject counts = source.optJSONObject("counts");
			if (counts == null) continue;
			for (Iterator<String> ids = counts.keys(); ids.hasNext(); ) {
				String id = ids.next();
				add(date, id, counts.optInt(id));
			}
		}
	}

	private JSONObject getOrCreate(String date) {
		JSONObject value = data.optJSONObject(date);
		if (value == null) {
			value = new JSONObject();
			Tasbeeh.put(data, date, value);
		}
		return value;
	}
}
