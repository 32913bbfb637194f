/*
 * Loads the interface language saved in the app's preferences and translates English interface
 * strings into it, using a pipe-separated table read from the assets. English needs no table and
 * passes every string through unchanged. The constructor does all the file reading. After that, tr
 * and list only look up the stored map.
 */
package app.norremex.tasbeeh;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Languages {
    /**
     * IDS, NAMES and EDITIONS are parallel arrays, so one position describes one language in all
     * three, and index points into each of them.
     */
    static final String[] IDS = {"en", "hi", "ar", "ur", "hing"};
    static final String[] NAMES = {"English", "हिन्दी", "العربية", "اردو", "Hinglish"};
    // Quran edition shown per language.
    static final String[] EDITIONS = {"M. M. Pickthall",
            "मुहम्मद फ़ारूक़ ख़ान · मुहम्मद अहमद",
            "الرسم العثماني",
            "محمد جوناگڑھی",
            "Abul A\u2019la Maududi \u00b7 Roman Urdu"};

    final int index;
    final Locale locale;
    private final Map<String, String> words = new HashMap<>();

    Languages(Context context) {
        String code = context.getSharedPreferences("norremex", Context.MODE_PRIVATE).getString("uiLanguage", "en");
        // An unknown saved code gives -1 from indexOf, which max turns into 0 (English). The
        // locale below still uses the raw code.
        index = Math.max(0, Arrays.asList(IDS).indexOf(code));
        // Hinglish has no language tag of its own, so it borrows the English-in-India locale.
        locale = Locale.forLanguageTag(code.equals("hing") ? "en-IN" : code);
        if (index == 0) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("ui.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.replace("\ufeff", "");   // drop a UTF-8 BOM if present
                String[] parts = line.split("\\|", -1); // keep empty trailing cells
                // Column 0 is the English key and column index holds the chosen language, so every
                // line needs at least index + 1 cells, or parts[index] throws.
                words.put(parts[0], parts[index]);
            }
        } catch (IOException caught) {
            // A table that cannot be read stops the whole construction, so no half-filled map is
            // ever used.
            throw new IllegalStateException(caught);
        }
    }

    String tr(String text) {
        if (index == 0) return text;
        String key = text.trim();
        String value = words.get(key);
        if (value == null) return text;
        // This puts back the whitespace that trim removed. For "  Save " the key "Save" starts at
        // 2, so the result is two spaces, the translation, and one trailing space.
        int start = text.indexOf(key);
        return text.substring(0, start) + value + text.substring(start + key.length());
    }

    String[] list(String[] values) {
        // Translating a clone leaves the caller's array unchanged.
        String[] translated = values.clone();
        for (int index = 0; index < translated.length; index++) {
            translated[index] = tr(translated[index]);
        }
        return translated;
    }

}
