/*
 * Has no assertions: its output is the console text and the image file, so the run ends normally
 * even when the poll never answers within the wait.
 */
package es.renvara.android.tinaglight;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.AccountStatus;
import es.renvara.android.tinaglight.view.TiNagService;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app. TiNagApplication comes from the manifest, then the
 * service that Robolectric only records is created and started, then the launcher screen.
 * Account 0 comes from -Durl, -Duser, -Dpassword and -Dicinga. It idles until the first poll shows
 * or -Dwait seconds pass, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putInt("account_number", 1)
				.putString("accountname-0", System.getProperty("name", "default"))
				.putString("hostname-0", System.getProperty("url", "http://"))
				.putString("username-0", System.getProperty("user"))
				.putString("password-0", System.getProperty("password"))
				.putBoolean("isicinga-0", Boolean.getBoolean("icinga")).commit();
		// Rebuilds the accounts from the preferences just committed.
		DataHelper.getInstance().buildAccountList(prefs);

		// Flags 0 and start id 1 for the one start command.
		Robolectric.buildService(TiNagService.class).create().startCommand(0, 1);
		TacticalActivity activity = Robolectric.buildActivity(TacticalActivity.class).setup().get();

		// Deadline in milliseconds; with no -Dwait it is 30 × 1000 = 30000 ms from now.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wait", 30);
		// Idles the main looper so posted poll results run, every 200 ms until the account leaves
		// UNKNOWN or the deadline passes.
		while (DataHelper.getInstance().getAccount(0).getStatus() == AccountStatus.UNKNOWN
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		// A further second and one last idle let the screen take in results that arrive after the
		// status change.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		// Sized to the laid-out decor view. NATIVE graphics mode makes draw produce real pixels
		// for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
	}

	/**
	 * Walks the view tree depth first, printing each visible non-empty TextView. An invisible view
	 * is skipped with all its children.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
