package es.renvara.android.tinaglight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.async.AsyncInvocator;
import es.renvara.android.tinaglight.view.TiNagService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * What the tests share: accounts stored as the account settings screen stores them, the
 * service started as Android starts it, and waiting on the main looper for the app's threads.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores account index under the keys the settings screens write, then reloads the list as the app does at start. */
	public static void account(int index, String name, String url, boolean icinga) {
		// account_number is raised to index + 1 but never lowered, so storing account 0 after
		// account 1 still leaves a count of 2.
		prefs().edit().putInt("account_number", Math.max(index + 1, prefs().getInt("account_number", 0)))
				.putString("accountname-" + index, name).putString("hostname-" + index, url)
				.putString("username-" + index, TestServer.USER).putString("password-" + index, TestServer.PASSWORD)
				.putBoolean("isicinga-" + index, icinga).commit();
		// The stored keys reach the app's account list only through this reload.
		DataHelper.getInstance().buildAccountList(prefs());
	}

	/** Creates and starts the service, which Robolectric only records when the app asks for it. */
	public static TiNagService startService() {
		// startCommand(0, 1) passes no flags and start id 1, as the first start of the service.
		return Robolectric.buildService(TiNagService.class).create().startCommand(0, 1).get();
	}

	/**
	 * Whether no request of the app runs: one still running when its test ends broadcasts after
	 * the teardown, and the app's crash handler ends the JVM.
	 */
	public static boolean requestsEnded() {
		// Each request of the app runs on an AsyncInvocator thread, so none alive means none can
		// still broadcast.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AsyncInvocator);
	}

	/** Runs the main looper until done holds, for at most 20 seconds. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Checks every 50 ms, running what the app's threads posted to the main looper in between.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle runs whatever the final check left posted before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out waiting", done.getAsBoolean());
	}
}
