/*
 * Installs the bundled hadith database into the cache directory on first use, then opens it
 * read-only. The copy goes to a temp file that is renamed into place, so a partial copy never sits
 * under the final name. synchronized stops two callers from copying at once.
 */
package app.norremex.tasbeeh;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class HadithStore {
	static synchronized SQLiteDatabase open(Context context) throws IOException {
		File file = new File(context.getCacheDir(), "hadeethenc-v18-release.db");
		if (!file.exists()) {
			File temp = File.createTempFile("hadith-", ".part", context.getCacheDir());
			try {
				try (InputStream input = context.getAssets().open("hadith.db");
					 OutputStream output = new FileOutputStream(temp)) {
					byte[] buffer = new byte[1 << 16];
					for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
				}
				if (!temp.renameTo(file)) throw new IOException("Library installation failed");
			} finally {
				// After a successful rename the temp path no longer exists; on failure this
				// removes the partial copy.
				temp.delete();
			}
		}
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY |
			SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
}
