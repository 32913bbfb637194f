/*
 * Loads Quran text and surah metadata from bundled XML assets into arrays indexed by surah number,
 * loads the bundled Arabic font, and serves verse translations from JSON assets. The constructor
 * parses quran-meta.xml before quran.xml. That order matters because the first file sizes each
 * verses row and the second then fills it. translation loads each edition once, caches it, and
 * maps a surah and verse number to a position in its flat array.
 */
package app.norremex.tasbeeh;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

final class QuranBook {
    /**
     * 115 slots let surah numbers index directly, leaving slot 0 unused.
     */
    final String[] arabicNames = new String[115];
    final String[] names = new String[115];
    final String[] meanings = new String[115];
    final String[] openings = new String[115];
    final String[][] verses = new String[115][];
    /**
     * Parsed translation arrays, keyed by asset name without ".json".
     */
    private final Map<String, JSONArray> editions = new HashMap<>();
    /**
     * offsets[s] counts the verses before surah s in a flat translation array, and offsets[1]
     * stays 0.
     */
    private final int[] offsets = new int[115];
    final Typeface font;

    QuranBook(AssetManager assets) throws Exception {
        font = Typeface.createFromAsset(assets, "AmiriQuran-Regular.ttf");
        String[] sources = {"quran-meta.xml", "quran.xml"};
        for (String source: sources)
            try (InputStream input = assets.open(source)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(input, "UTF-8");
                int sura = 0;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) continue;
                    // A sura tag without tname only changes the current surah. With tname, it sets
                    // the names and allocates that surah's verse row.
                    if ("sura".equals(parser.getName())) {
                        sura = Integer.parseInt(parser.getAttributeValue(null, "index"));
                        String tname = parser.getAttributeValue(null, "tname");
                        if (tname != null) {
                            names[sura] = tname;
                            arabicNames[sura] = parser.getAttributeValue(null, "name");
                            meanings[sura] = parser.getAttributeValue(null, "ename");
                            // The extra slot lets verse numbers index directly, so a surah with 7
                            // ayas gets an array of length 8.
                            verses[sura] = new String[Integer.parseInt(parser.getAttributeValue(null, "ayas")) + 1];
                        }
                    } else if ("aya".equals(parser.getName()) && source.equals("quran.xml")) {
                        int aya = Integer.parseInt(parser.getAttributeValue(null, "index"));
                        verses[sura][aya] = parser.getAttributeValue(null, "text");
                        // Only a surah's first verse stores the bismillah attribute, which stays
                        // null when the tag lacks it.
                        if (aya == 1) openings[sura] = parser.getAttributeValue(null, "bismillah");
                    }
                }
            }
    }

    /**
     * Throws IllegalStateException when the edition asset cannot be read or parsed as a JSON
     * array.
     */
    String translation(AssetManager assets, String version, int sura, int aya) {
        JSONArray translation = editions.get(version);
        if (translation == null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open(version + ".json"), "UTF-8"))) {
            StringBuilder content = new StringBuilder();
            char[] buffer = new char[8192];
            for (int read; (read = reader.read(buffer)) != -1;) content.append(buffer, 0, read);
            translation = new JSONArray(content.toString());
            // Recomputed on each newly loaded edition, with each surah adding verses.length - 1.
            // For example, if surah 1 has 7 verses, offsets[2] = 0 + 8 - 1 = 7, so surah 2 verse 1
            // maps to index 7.
            for (int previous = 2; previous <= 114; previous++)
                offsets[previous] = offsets[previous - 1] + verses[previous - 1].length - 1;
            editions.put(version, translation);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        // optString returns a fallback instead of throwing when the computed index is past the end
        // of the array.
        return translation.optString(offsets[sura] + aya - 1);
    }
}
