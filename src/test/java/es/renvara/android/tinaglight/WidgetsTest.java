/*
 * Drives the home-screen widgets through Robolectric's ShadowAppWidgetManager acting as the home
 * screen, and checks that the boot broadcast starts the service. Before each test, a TestServer
 * serves the captured Nagios pages, one account points at it, interval is "0", and the service is
 * started. Each test then creates or binds widgets and waits on the main looper until their views
 * change. The helpers read views back from the shadow home: state reads the first child's content
 * description, text reads a TextView, and assertTapOpensTactical clicks R.id.main and checks the
 * next started activity. tearDown stops the server, so each test gets a new port.
 */
package es.renvara.android.tinaglight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import es.renvara.android.tinaglight.view.TiNagService;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;
import es.renvara.android.tinaglight.view.widget.StatusWidget;
import es.renvara.android.tinaglight.view.widget.TacticalConfigurationActivity;
import es.renvara.android.tinaglight.view.widget.TacticalWidget;
import es.renvara.android.tinaglight.view.widget.TrafficLightWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets (Robolectric's AppWidgetManager is the home screen) and the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * createWidget binds a new id for the provider with the given layout, so getViewFor can read
	 * that widget's drawn views afterwards.
	 */
	private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.nagios();
		// With interval "0", polling by interval is off, so data arrives only when a widget or a
		// broadcast asks for a poll.
		TestSupport.prefs().edit().putString("interval", "0").commit();
		TestSupport.account(0, "nagios", server.url(), false);
		// Started before any widget exists, since the tests wait for polls whose results reach the
		// widgets.
		TestSupport.startService();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void statusWidget() throws Exception {
		light(StatusWidget.class, R.layout.widget_status_ok);
	}

	@Test
	public void trafficLightWidget() throws Exception {
		light(TrafficLightWidget.class, R.layout.widget_traffic);
	}

	/** Added with no data, the widget asks for a poll and then shows its state; added later, at once. */
	private void light(Class<? extends AppWidgetProvider> widget, int layout) throws Exception {
		// Before any poll there is no data, so the widget first shows "All OK".
		int first = home.createWidget(widget, layout);
		assertEquals("All OK", state(first));
		// The captured pages hold a down host, an unreachable host and critical services, so once
		// the poll it asked for ends, the state becomes "Error".
		TestSupport.idleUntil(() -> "Error".equals(state(first)));
		// A widget added after the poll is drawn from the data already held, so no wait is needed.
		int second = home.createWidget(widget, layout);
		assertEquals("Error", state(second));
		assertTapOpensTactical(second);
	}

	@Test
	public void tacticalWidget() throws Exception {
		TestSupport.prefs().edit().putString("theme", "light").commit();
		// The dark layout is given on purpose, so the colour check below shows that the "light"
		// theme set above is applied when the widget is redrawn.
		int id = home.createWidget(TacticalWidget.class, R.layout.widget_tactical_dark);
		// with one account the configuration screen has nothing to ask
		Activity config = configure(id);
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		TestSupport.idleUntil(() -> "nagios".equals(text(id, R.id.accountName)));
		assertCounts(id);
		// Under the light theme the account name is drawn in opaque black, 0xff000000.
		assertEquals(0xff000000, ((TextView) home.getViewFor(id).findViewById(R.id.accountName)).getCurrentTextColor());
		// The tap intent carries the widget's account index, 0 for the only account.
		assertEquals(0, assertTapOpensTactical(id).getIntExtra("account", -1));
	}

	@Test
	public void configurationWithOneAccountDrawsTheWidget() {
		// bindAppWidgetId binds id 7 without drawing anything, unlike createWidget, so a non-null
		// view afterwards can only come from the configuration screen.
		home.bindAppWidgetId(7, new ComponentName(app, TacticalWidget.class));
		configure(7);
		// drawn at once, before any poll
		assertTrue(home.getViewFor(7) != null);
	}

	@Test
	public void configurationScreen() throws Exception {
		// A second account at the same server gives the spinner two entries, so the screen now has
		// something to ask.
		TestSupport.account(1, "second", server.url(), false);
		int id = home.createWidget(TacticalWidget.class, R.layout.widget_tactical_dark);
		Activity config = configure(id);
		Spinner spinner = (Spinner) config.findViewById(R.id.accountSpinner);
		assertEquals(2, spinner.getCount());
		// Index 1 selects the account named "second".
		spinner.setSelection(1);
		config.findViewById(R.id.buttonOk).performClick();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// The result intent hands the widget id back, as Android's widget configuration contract
		// expects.
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// the next poll of the chosen account reaches the widget
		app.sendBroadcast(new Intent(TiNagService.INTENT_REFRESH).putExtra("account", 1));
		TestSupport.idleUntil(() -> "second".equals(text(id, R.id.accountName)));
		assertCounts(id);
		// The tap now opens the tactical screen for the chosen account, index 1.
		assertEquals(1, assertTapOpensTactical(id).getIntExtra("account", -1));
	}

	@Test
	public void bootStartsService() {
		// Clears the start recorded in setUp, so the next started service can only come from the
		// boot broadcast.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver runs only when the main looper is idled.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(TiNagService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private Activity configure(int id) {
		// Launches the configuration screen as the home screen does, with
		// ACTION_APPWIDGET_CONFIGURE and the widget id; setup takes it through create, start and
		// resume.
		return Robolectric.buildActivity(TacticalConfigurationActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
				.setup().get();
	}

	/**
	 * Hosts 4 up, 1 down, 1 unreachable; services 4 ok, 2 warning, 4 critical in the captured
	 * pages. The widget may first show what another test's poll left for the same account name.
	 */
	private void assertCounts(int id) throws InterruptedException {
		// The six counters in widget order: hosts up, down, unreachable, then services ok,
		// warning, critical.
		int[] ids = { R.id.countUp, R.id.countDown, R.id.countUnreach, R.id.countOk, R.id.countWarn, R.id.countCritical };
		TestSupport.idleUntil(() -> {
			String counts = "";
			for (int count : ids) {
				counts += text(id, count) + " ";
			}
			// Each counter is followed by a space, so the expected string ends in one;
			// requestsEnded also keeps the test from ending while a request thread can still
			// broadcast.
			return "4 1 1 4 2 4 ".equals(counts) && TestSupport.requestsEnded();
		});
	}

	private Intent assertTapOpensTactical(int id) {
		// Clicking R.id.main fires the widget's click intent, which the shadow application records
		// as a started activity.
		home.getViewFor(id).findViewById(R.id.main).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TacticalActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private String state(int id) {
		// String.valueOf gives "null" when the first child has no content description, so
		// comparisons still work before a state is set.
		return String.valueOf(((android.view.ViewGroup) home.getViewFor(id)).getChildAt(0).getContentDescription());
	}

	private String text(int id, int view) {
		return ((TextView) home.getViewFor(id).findViewById(view)).getText().toString();
	}
}
