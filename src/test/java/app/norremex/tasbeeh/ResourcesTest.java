/*
 * Walks every nested class of R by reflection and checks that each field's id resolves to a
 * resource of that class's type and name. Each drawable must load, and each layout must inflate
 * and contain widget_countdown, so every layout in R is held to the widget rule.
 */
package app.norremex.tasbeeh;

import static app.norremex.tasbeeh.Ui.context;
import static org.junit.Assert.*;

import android.view.LayoutInflater;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every R.java entry resolves to a resource of its type, and each widget layout inflates. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test public void everyEntryResolvesAndEveryLayoutInflates() throws Exception {
		for (Class<?> type : R.class.getClasses())
			for (Field field : type.getFields()) {
				// The fields are static, so getInt takes null.
				int id = field.getInt(null);
				assertEquals(type.getSimpleName(), context().getResources().getResourceTypeName(id));
				assertEquals(field.getName(), context().getResources().getResourceEntryName(id));
				if (type == R.drawable.class) assertNotNull(context().getDrawable(id));
				// Any layout without a widget_countdown view fails here.
				if (type == R.layout.class)
					assertNotNull(LayoutInflater.from(context()).inflate(id, null).findViewById(R.id.widget_countdown));
			}
	}
}
