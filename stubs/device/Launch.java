/*
 * Stand-in for the device's launcher, the README's start command (mvn test -Dtest=Launch): opens
 * MainActivity under Robolectric as a user opens the app, with the backend stand-in running (the
 * Device application starts it), prints the visible texts of each screen and writes each screen
 * as a PNG under target/ (Robolectric's native graphics). On a first run the setup page shows;
 * Continue then goes through AccountActivity to the main screen, as a user goes.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.norremex.tasbeeh.AccountActivity;
import app.norremex.tasbeeh.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Launch {
	@Test public void open() throws Exception {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		show(app.get(), "setup");
		click(app.get().getWindow().getDecorView(), "Continue");
		Intent started = shadowOf(app.get()).getNextStartedActivity();
		ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class, started).setup();
		show(account.get(), "account");
		account.pause().stop().destroy();
		shadowOf(app.get()).receiveResult(started, Activity.RESULT_CANCELED, null);
		app.pause().resume();
		show(app.get(), "main");
	}

	private static void show(Activity activity, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		System.out.println("--- " + name + " ---");
		print(root);
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream file = new FileOutputStream("target/screen-" + name + ".png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}

	private static void click(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) view.performClick();
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
	}
}
