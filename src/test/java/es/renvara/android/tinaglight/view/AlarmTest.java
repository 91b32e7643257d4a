/*
 * Runs the service's notification and alarm path under Robolectric and reads the results back from
 * the notification manager, vibrator and media player shadows. setUp clears NagChecker's static
 * delayAlarmUntil by reflection and has ShadowMediaPlayer add each player it creates to players,
 * so the list counts the alarm sounds played. Some tests poll a TestServer and wait on the main
 * looper. Others put host lists straight into DataHelper and call checkForChanges, or NagChecker's
 * static methods, on an account whose URL is on port 1 with no server started. polls counts
 * finished polls through the INTENT_TACTICAL_CHANGED broadcasts recorded on the application.
 */
package es.renvara.android.tinaglight.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;

import es.renvara.android.tinaglight.TestServer;
import es.renvara.android.tinaglight.TestSupport;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.NagChecker;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.HostStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.ServiceStatus;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

/** Status-bar notification and alarm, the state saved when a screen opens, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {

	/**
	 * Status-bar text produced from the captured Nagios pages.
	 */
	private static final String PROBLEMS = "branch-office UNREACHABLE, 2 services WARNING, 3 services CRITICAL";
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private final SharedPreferences prefs = TestSupport.prefs();
	private final Context app = RuntimeEnvironment.getApplication();
	private final DataHelper data = DataHelper.getInstance();

	@Before
	public void setUp() throws Exception {
		// the alarm delay is static and would outlive an earlier test
		Field delay = NagChecker.class.getDeclaredField("delayAlarmUntil");
		delay.setAccessible(true);
		delay.set(null, null);
		// Gives every data source an empty MediaInfo, so the shadow player can prepare and play
		// any alarm sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Records each created player, so players.size() counts the alarms that made a sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		prefs.edit().putString("interval", "0").commit();
	}

	private NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The status-bar text and ticker. */
	private String notification() {
		// Notification id 1 is the one checked; null when nothing was posted. A posted
		// notification reads as content text, "|", then ticker, so an empty ticker ends the string
		// with "|".
		Notification notification = shadowOf(manager()).getNotification(1);
		return notification == null ? null : shadowOf(notification).getContentText() + "|" + notification.tickerText;
	}

	private Vibrator vibrator() {
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private long polls() {
		try {
			// getBroadcastIntents is read while request threads may still add to it, hence the
			// catch below.
			return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.filter(intent -> TiNagService.INTENT_TACTICAL_CHANGED.equals(intent.getAction())).count();
		} catch (ConcurrentModificationException e) {
			// a request thread was broadcasting meanwhile: the caller asks again
			return -1;
		}
	}

	@Test
	public void newProblemRaisesNotificationAndAlarm() throws Exception {
		TestServer server = TestServer.nagios();
		TestSupport.account(0, "nagios", server.url(), false);
		TestSupport.startService();
		// Vibration is the sign that the alarm fired.
		TestSupport.idleUntil(() -> shadowOf(vibrator()).isVibrating());
		assertEquals(PROBLEMS + "|6 hosts or services went down", notification());
		assertTrue(players.get(0).isPlaying());
		// Pattern as Vibrator takes it: an initial wait, then alternating on and off times in
		// milliseconds.
		assertArrayEquals(new long[] {0, 500, 200, 200, 200, 500}, shadowOf(vibrator()).getPattern());
		server.stop();
	}

	@Test
	public void acknowledgedStateHoldsBackTheAlarm() throws Exception {
		TestServer server = TestServer.nagios();
		TestSupport.account(0, "nagios", server.url(), false);
		// the counts saved when the state was last seen are those the server shows
		prefs.edit().putInt("saved_state_0service_crit", 4).putInt("saved_state_0service_warn", 2)
				.putInt("saved_state_0host_down", 1).putInt("saved_state_0host_unreach", 1).commit();
		TestSupport.startService();
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Alarm ignored, because its acked", ShadowToast.getTextOfLatestToast());
		assertEquals(0, players.size());
		assertFalse(shadowOf(vibrator()).isVibrating());
		server.stop();
	}

	@Test
	public void openingScreenSilencesAndSavesStateForNextStart() throws Exception {
		TestServer server = TestServer.nagios();
		prefs.edit().putString("interval", "0").commit();
		TestSupport.account(0, "nagios", server.url(), false);
		TestSupport.account(1, "backup", server.url(), false);
		TestSupport.startService();
		// as the launcher screen asks for a poll when polling by interval is off
		for (int index = 0; index < 2; index++)
			app.sendBroadcast(new Intent(TiNagService.INTENT_REFRESH).putExtra("account", index));
		TestSupport.idleUntil(() -> polls() == 2);
		assertTrue(data.isAlarm());

		// Opening the tactical screen clears the alarm and saves the current counts as
		// acknowledged.
		ActivityController<TacticalActivity> screen = Robolectric.buildActivity(TacticalActivity.class).setup();
		assertFalse(data.isAlarm());
		assertTrue(data.isTiNagStatusAcknowledged(prefs));
		// Raising backup's unreachable count to 2 makes it differ from the saved value, so the
		// state is no longer acknowledged.
		data.getHostStatisticsList().get("backup").setUnreachable(2);
		assertFalse(data.isTiNagStatusAcknowledged(prefs));
		// both accounts' problems are stored; the screen asked for one more poll
		TestSupport.idleUntil(() -> data.getPersistManager().loadServices(ServiceStatus.CRITICAL).size() == 8
				&& polls() == 3);
		screen.pause();
		// Clears the old notification, so the one checked below comes from the next start.
		manager().cancelAll();

		// the next service start reads the saved problems back: no new alarm for them
		TiNagService next = TestSupport.startService();
		for (NagiosAccount account : data.getAccountList())
			NagChecker.requestAccount(account, next, prefs);
		TestSupport.idleUntil(() -> polls() == 5);
		assertFalse(data.isAlarm());
		// The same problems are shown, but the empty ticker means none is announced as new.
		assertEquals(PROBLEMS + "|", notification());
		server.stop();
	}

	private static Date today(int hour, int minute) {
		// Seconds and milliseconds are left as they are now; only the hour and minute are set.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal.getTime();
	}

	@Test
	public void offTimeWindowsAndAlarmDelay() {
		// A window whose end is before its start crosses midnight: 23:30 and 05:30 fall inside
		// 23:00–06:00, noon does not.
		assertTrue(NagChecker.isOffTime(today(23, 30), "23:00", "06:00"));
		assertTrue(NagChecker.isOffTime(today(5, 30), "23:00", "06:00"));
		assertFalse(NagChecker.isOffTime(today(12, 0), "23:00", "06:00"));
		// A window within one day: 12:30 is inside 12:00–13:00, 06:30 is not.
		assertTrue(NagChecker.isOffTime(today(12, 30), "12:00", "13:00"));
		assertFalse(NagChecker.isOffTime(today(6, 30), "12:00", "13:00"));
		// the delay holds back the next alarm, but not a test alarm
		prefs.edit().putString("alarmDelay", "5").commit();
		NagChecker.alarm(app, prefs, false);
		NagChecker.alarm(app, prefs, false);
		// The first alarm plays and starts a 5-minute delay, so the second makes no sound.
		assertEquals(1, players.size());
		NagChecker.alarm(app, prefs, true);
		assertEquals(2, players.size());
		// By the time the test alarm plays, the earlier player has been taken to END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	private static Host host(String name, HostStatus status, ServiceStatus... services) {
		// Every service built here is named "HTTP" and linked back to its host, which the ticker
		// texts below rely on.
		Host host = new Host(name);
		host.setStatus(status);
		for (ServiceStatus state : services) {
			Service service = new Service("HTTP");
			service.setStatus(state);
			service.setHost(host);
			host.addService(service);
		}
		return host;
	}

	@Test
	public void statusAndTickerTexts() {
		// The URL on port 1 has no test server behind it, and the service is created but not
		// started, so these lists are set by the test alone.
		TestSupport.account(0, "nagios", "http://127.0.0.1:1/nagios4", false);
		NagiosAccount account = data.getAccount(0);
		TiNagService service = Robolectric.buildService(TiNagService.class).create().get();
		ArrayList<Host> hosts = new ArrayList<Host>(Arrays.asList(host("gateway", HostStatus.DOWN)));
		// Host lists are keyed by the account name, "nagios".
		data.getHostList().put("nagios", hosts);
		service.checkForChanges(account);
		assertEquals("gateway DOWN|Host 'gateway' went down", notification());
		hosts.add(host("web", HostStatus.UP, ServiceStatus.CRITICAL));
		service.checkForChanges(account);
		// After a host, a service is the newest problem: the content text lists both problems, the
		// ticker names the service.
		assertEquals("gateway DOWN, HTTP CRITICAL|Service 'HTTP' went down", notification());
		hosts.set(0, host("gateway", HostStatus.UP));
		hosts.set(1, host("web", HostStatus.UP, ServiceStatus.OK));
		service.checkForChanges(account);
		// Once everything is UP and OK, the text says so and the ticker is empty.
		assertEquals("All hosts and services are OK|", notification());
	}

	@Test
	public void problemReadBackForAHostInNoListIsCounted() {
		TestSupport.account(0, "nagios", "http://127.0.0.1:1/nagios4", false);
		// Saved under another account name, the read-back host belongs to no current list, yet the
		// new service counts it as "1 hosts UNREACHABLE".
		data.getPersistManager().saveHosts("other", new ArrayList<Host>(Arrays.asList(host("old", HostStatus.UNREACHABLE))));
		TiNagService service = Robolectric.buildService(TiNagService.class).create().get();
		data.getHostList().put("nagios", new ArrayList<Host>(Arrays.asList(host("gateway", HostStatus.DOWN))));
		service.checkForChanges(data.getAccount(0));
		assertEquals("1 hosts UNREACHABLE, gateway DOWN|Host 'gateway' went down", notification());
	}

	@Test
	public void errorsCountDownHosts() {
		TestSupport.account(0, "nagios", "http://127.0.0.1:1/nagios4", false);
		data.getHostList().put("nagios", new ArrayList<Host>(Arrays.asList(
				host("gateway", HostStatus.DOWN, ServiceStatus.CRITICAL, ServiceStatus.CRITICAL),
				host("branch", HostStatus.UNREACHABLE),
				host("web", HostStatus.UP, ServiceStatus.CRITICAL, ServiceStatus.WARN))));
		// Trace: gateway DOWN 1, plus its 2 critical services, plus branch UNREACHABLE 1, plus
		// web's critical service 1, gives 5 errors; web's one warning is the only warning.
		assertEquals(5, data.getCountError());
		assertEquals(1, data.getCountWarning());
	}
}
