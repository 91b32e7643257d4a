/*
 * Tests the launcher screen against a Nagios TestServer created for each test instance. open()
 * starts the service, builds TacticalActivity and waits until every account is OK. The tests cover
 * the counts and health bar colours, two accounts as PageSlider pages with arrows, keys and
 * swipes, the spinner during an unanswered request, an unconfigured account, the one-time welcome
 * dialog and the jump to the web log. tearDown sets interval 0 and stops the server.
 */
package es.renvara.android.tinaglight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.AccountStatus;
import es.renvara.android.tinaglight.model.HostStatus;
import es.renvara.android.tinaglight.view.PageSlider;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** The launcher screen: start, pages, counts, menu refresh, spinner, setup, welcome, web jump. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TacticalTest {

	/**
	 * The field initializer can throw IOException, which is why the constructor declares it.
	 */
	private final TestServer server = TestServer.nagios();

	public TacticalTest() throws IOException {
	}

	@After
	public void tearDown() {
		// the checker thread outlives the test: keep it from polling and alarming
		TestSupport.prefs().edit().putString("interval", "0").commit();
		server.stop();
	}

	/** Starts the service and the launcher screen and waits for the accounts' first poll. */
	private TacticalActivity open() throws Exception {
		TestSupport.startService();
		TacticalActivity activity = Robolectric.buildActivity(TacticalActivity.class).setup().get();
		// Every account must reach OK, so with two accounts both polls have to finish.
		TestSupport.idleUntil(() -> DataHelper.getInstance().getAccountList().stream()
				.allMatch(account -> account.getStatus() == AccountStatus.OK));
		// A short pause, then one more idle, lets UI updates posted after the status change land
		// before the caller reads the screen.
		Thread.sleep(300);
		TestSupport.idleUntil(() -> true);
		return activity;
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Draws the bar into a bitmap and returns the pixel at the given share of its width, halfway
	 * down. With width 100 and share 0.6, that is x = 60.
	 */
	private static int color(View bar, float share) {
		Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bitmap));
		return bitmap.getPixel((int) (bar.getWidth() * share), bar.getHeight() / 2);
	}

	@Test
	public void startPollsAndShowsCountsAndHealthBarsAndMenuRefreshPollsAgain() throws Exception {
		TestSupport.account(0, "nagios", server.url(), false);
		// The service start was already requested before open() starts it.
		assertEquals(".view.TiNagService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getShortClassName());
		TacticalActivity activity = open();
		View page = activity.getWindow().getDecorView();
		String counts = text(page, R.id.title);
		for (int id : new int[] {R.id.hostsDown, R.id.hostsUnreachable, R.id.hostsUp, R.id.hostsPending, R.id.servicesCritical,
				R.id.servicesWarning, R.id.servicesUnknown, R.id.servicesOk, R.id.servicesPending})
			counts += " " + text(page, id);
		// The title, then the nine counts in the order of the id list above.
		assertEquals("nagios 1 (1) 1 4 0 4 2 1 4 0", counts);
		int ok = page.getResources().getColor(R.color.bgColorOk);
		int error = page.getResources().getColor(R.color.bgColorError);
		// hosts 4 of 6 up, services 4 of 11 ok
		View hosts = page.findViewById(R.id.hostHealth);
		View services = page.findViewById(R.id.serviceHealth);
		// Up hosts fill 4/6 ≈ 0.67 of the bar, so 0.6 falls in the ok colour and 0.7 in the error
		// colour. Ok services fill 4/11 ≈ 0.36, so 0.3 is ok and 0.4 is error.
		assertEquals(ok + " " + error + " " + ok + " " + error,
				color(hosts, 0.6f) + " " + color(hosts, 0.7f) + " " + color(services, 0.3f) + " " + color(services, 0.4f));
		// Cleared so the wait below can only end after the menu refresh polls again.
		DataHelper.getInstance().setDateServices(null);
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		TestSupport.idleUntil(() -> DataHelper.getInstance().getDateServices() != null);
	}

	@Test
	public void secondAccountIsSecondPageAndCountsOpenFilteredLists() throws Exception {
		TestSupport.account(0, "first", server.url(), false);
		TestSupport.account(1, "second", server.url(), false);
		TacticalActivity activity = open();
		// The PageSlider is the content view's first child, with one page per account.
		PageSlider slider = (PageSlider) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		View first = slider.getChildAt(0);
		View second = slider.getChildAt(1);
		assertEquals("2 second", slider.getChildCount() + " " + text(second, R.id.title));
		// The first page shows only a right arrow, and the second shows a left one.
		assertEquals(View.VISIBLE + " " + View.GONE + " " + View.VISIBLE, first.findViewById(R.id.arrowRight).getVisibility()
				+ " " + first.findViewById(R.id.arrowLeft).getVisibility() + " " + second.findViewById(R.id.arrowLeft).getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(1, slider.getCurrentScreen());
		// a swipe to the right shows the page before
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 50 : 250, 200, 0));
		assertEquals(0, slider.getCurrentScreen());
		// Returns to the second page without animation before clicking its count.
		slider.setCurrentScreen(1, false);
		second.findViewById(R.id.hostsDown).performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		// The down count opens the host list for account 1 with the filter set to DOWN's ordinal.
		assertEquals(".view.host.HostListActivity 1 " + HostStatus.DOWN.ordinal(), list.getComponent().getShortClassName()
				+ " " + list.getIntExtra("account", -1) + " " + list.getIntExtra("filter", -1));
	}

	@Test
	public void spinnerShowsWhileRequestRuns() throws Exception {
		TestSupport.prefs().edit().putString("interval", "0").commit();
		// Port 0 picks a free port. The socket accepts the connection but never answers, so the
		// request stays open.
		try (ServerSocket silent = new ServerSocket(0)) {
			TestSupport.account(0, "nagios", "http://127.0.0.1:" + silent.getLocalPort() + "/nagios4", false);
			TestSupport.startService();
			View spinner = Robolectric.buildActivity(TacticalActivity.class).setup().get().findViewById(R.id.requesting);
			// Blocks until the app's poll connects.
			Socket request = silent.accept();
			TestSupport.idleUntil(() -> spinner.getVisibility() == View.VISIBLE);
			// refused from now on, so the client gives up rather than retrying
			silent.close();
			request.close();
			// The spinner hides once the failed request ends.
			TestSupport.idleUntil(() -> spinner.getVisibility() == View.GONE);
		}
	}

	@Test
	public void notConfiguredAccountShowsMessageAndSetup() {
		TestSupport.account(0, "nagios", "http://", false);
		TacticalActivity activity = Robolectric.buildActivity(TacticalActivity.class).setup().get();
		assertEquals(activity.getString(R.string.AccountErrorNotConfigured), text(activity.getWindow().getDecorView(), R.id.message));
		activity.findViewById(R.id.accountSetup).performClick();
		Intent config = shadowOf(activity).getNextStartedActivity();
		// The setup button opens the account configuration for index 0.
		assertEquals(".view.config.AccountConfigurationActivity 0", config.getComponent().getShortClassName() + " " + config.getIntExtra("index", -1));
	}

	@Test
	public void welcomeOnceAndWebJump() {
		TestSupport.account(0, "nagios", server.url(), false);
		// The first launch shows the welcome dialog. Closing it and resetting the dialog record
		// lets the second launch prove that no dialog appears.
		Robolectric.buildActivity(TacticalActivity.class).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
		ShadowDialog.reset();
		TacticalActivity activity = Robolectric.buildActivity(TacticalActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		// Tapping the title opens a dialog whose log button opens the server's showlog.cgi page in
		// a browser view intent.
		activity.findViewById(R.id.title).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonLog).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + server.url() + "/cgi-bin/showlog.cgi", browser.getAction() + " " + browser.getDataString());
	}
}
