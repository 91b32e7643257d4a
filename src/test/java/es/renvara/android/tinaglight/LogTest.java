/*
 * Covers ULog, the in-app log. Poll entries and a logged error appear newest first in
 * NotificationLogActivity. Every screen's help menu item opens HelpActivity on the bundled
 * help.html. The uncaught-exception handler exits and leaves a crash notification that leads to a
 * mail report. writeLog and init round-trip the entries. setUp starts a Nagios TestServer, sets
 * interval 0, creates a non-Icinga account 0 and starts the service, and tearDown stops the
 * server.
 */
package es.renvara.android.tinaglight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.LogEntry;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.view.TiNagService;
import es.renvara.android.tinaglight.view.config.AccountConfigurationActivity;
import es.renvara.android.tinaglight.view.config.ConfigurationActivity;
import es.renvara.android.tinaglight.view.help.HelpActivity;
import es.renvara.android.tinaglight.view.host.HostDetailActivity;
import es.renvara.android.tinaglight.view.host.HostListActivity;
import es.renvara.android.tinaglight.view.log.NotificationLogActivity;
import es.renvara.android.tinaglight.view.log.ULog;
import es.renvara.android.tinaglight.view.service.ServiceDetailActivity;
import es.renvara.android.tinaglight.view.service.ServiceListActivity;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** The in-app log and its screen, the help screen and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.nagios();
		TestSupport.prefs().edit().putString("interval", "0").commit();
		TestSupport.account(0, "nagios", server.url(), false);
		TestSupport.startService();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pollShowsInLogScreen() throws Exception {
		Activity tactical = Robolectric.buildActivity(TacticalActivity.class).setup().get();
		shadowOf(tactical).clickMenuItem(Menu.FIRST + 1); // refresh
		// A set tactical date marks the end of the poll that the refresh item started.
		TestSupport.idleUntil(() -> DataHelper.getInstance().getDateTactical() != null);
		// Logged after the poll so it becomes the newest row.
		ULog.error(new IOException("disk full"));
		shadowOf(tactical).clickMenuItem(Menu.FIRST + 3); // log
		Activity log = Robolectric.buildActivity(NotificationLogActivity.class,
				shadowOf(tactical).getNextStartedActivity()).setup().get();
		ListView list = (ListView) log.findViewById(R.id.notificationList);
		// Row 0 is the newest entry, here the error just logged.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("ERROR", text(newest, R.id.source));
		assertEquals("java.io.IOException: disk full", text(newest, R.id.service));
		// Only the error row has a background; the loop below checks that every other row has
		// none.
		assertNotNull(newest.getBackground());
		String lines = "";
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertNull(row.getBackground());
			lines += text(row, R.id.source) + " " + text(row, R.id.service) + "\n";
		}
		// Among the poll's entries is the debug line counting the six hosts parsed.
		assertTrue(lines, lines.contains("DEBUG Parsed 6 hosts in account [nagios]\n"));
		// The oldest entry, the launch line, is the last row, which confirms the newest-first
		// order.
		assertTrue(lines, lines.endsWith("INFO TiNag launch\n"));
	}

	@Test
	public void helpFromEveryMenu() throws Exception {
		// A refresh broadcast with no account extra; the wait below shows a poll still completes.
		app.sendBroadcast(new Intent(TiNagService.INTENT_REFRESH));
		TestSupport.idleUntil(() -> DataHelper.getInstance().getDateTactical() != null);
		// HTML detail pages for the non-Icinga account, so both detail screens can load webserver
		// and its Load service.
		server.page("/nagios4/cgi-bin/extinfo.cgi?type=1&host=webserver", "nagios-extinfo-host-webserver.html")
				.page("/nagios4/cgi-bin/extinfo.cgi?type=2&host=webserver&service=Load", "nagios-extinfo-service-webserver-Load.html");
		// the detail pages as the lists open them, on webserver and its Load service
		Intent detail = new Intent();
		// Looks up the list indexes of the service whose key is webserverLoad. One intent then
		// serves every screen, including those that ignore its extras.
		for (Host host : DataHelper.getInstance().getHostList(DataHelper.getInstance().getAccount(0))) {
			for (Service service : host.getServiceList()) {
				if (service.getKey().equals("webserverLoad")) {
					detail.putExtra("host", host.getIndex()).putExtra("service", service.getIndex());
				}
			}
		}
		Class<?>[] screens = { TacticalActivity.class, HostListActivity.class, ServiceListActivity.class,
				HostDetailActivity.class, ServiceDetailActivity.class, ConfigurationActivity.class,
				AccountConfigurationActivity.class };
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) screen, detail).setup().get();
			// A fresh RoboMenu filled by calling onCreateOptionsMenu directly, so each screen's
			// own items can be searched.
			Menu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				// Finds the help item by its title, so its position in the menu does not matter.
				if (item.getTitle().equals(app.getString(R.string.help))) {
					activity.onOptionsItemSelected(item);
				}
			}
			Intent help = shadowOf(activity).getNextStartedActivity();
			// The screen name is the assertion message, naming which screen failed.
			assertEquals(screen.getSimpleName(), HelpActivity.class.getName(), help.getComponent().getClassName());
			WebView page = (WebView) Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.webview);
			assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
		}
		try (InputStream in = app.getAssets().open("help.html")) {
			assertTrue(new String(in.readAllBytes()).contains("Tactical overview"));
		}
	}

	@Test
	public void crashReport() {
		// Makes System.exit throw instead of ending the test JVM, with the exit status in the
		// message. The empty checkPermission allows every other check.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			// Calls the installed default handler directly, as an uncaught exception on this
			// thread would.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} catch (SecurityException e) {
			// The crash handler exits with status 10.
			assertEquals("exit 10", e.getMessage());
		} finally {
			// Removes the security manager even when the handler does not exit.
			System.setSecurityManager(null);
		}
		ULog.init(app); // the next start reads back the log the crashed run wrote
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The crash notification is posted under id 2.
		Notification notification = shadowOf(manager).getNotification(2);
		// Opens CrashActivity with the intent saved in the notification's content PendingIntent.
		Activity crash = Robolectric.buildActivity(CrashActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		// Opening the crash screen cancels notification 2.
		assertNull(shadowOf(manager).getNotification(2));
		crash.findViewById(R.id.buttonOk).performClick();
		// OK starts a chooser that wraps an ACTION_SEND whose text carries the crash log line, and
		// the screen finishes.
		Intent chooser = shadowOf(crash).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ERROR: TiNag crash (java.lang.IllegalStateException: boom)"));
		assertTrue(crash.isFinishing());

		// Built with no intent: Cancel finishes it without starting anything.
		Activity closed = Robolectric.buildActivity(CrashActivity.class).setup().get();
		closed.findViewById(R.id.buttonCancel).performClick();
		assertTrue(closed.isFinishing());
		assertNull(shadowOf(closed).getNextStartedActivity());
	}

	@Test
	public void writeLogAndInitReadBack() {
		// The CR and LF each become a space in the stored action, while the tab stays.
		ULog.info("first line\r\nsecond\tpart");
		ULog.error(new IOException("disk full"));
		List<LogEntry> written = ULog.getEntries();
		ULog.writeLog();
		// Logged after writeLog, so it is not among the entries init reads back.
		ULog.debug("not written");
		ULog.init(app);
		List<LogEntry> read = ULog.getEntries();
		assertEquals(written.size(), read.size());
		// The two entries logged above are the last two read back.
		LogEntry info = read.get(read.size() - 2);
		LogEntry error = read.get(read.size() - 1);
		assertEquals(written.get(written.size() - 2).getDate(), info.getDate());
		assertEquals("INFO", info.getSource());
		assertEquals("first line  second\tpart", info.getAction());
		// An info entry has colour 0, while an error entry gets bgColorError.
		assertEquals(0, info.getColor());
		assertEquals(LogEntry.ERROR, error.getLevel());
		assertEquals("java.io.IOException: disk full", error.getAction());
		assertEquals(R.color.bgColorError, error.getColor());
		// getLog writes each entry as LEVEL: text on its own line.
		assertTrue(ULog.getLog().endsWith("ERROR: java.io.IOException: disk full\n"));
		assertFalse(ULog.getLog().contains("Nagios version"));
		// A set version adds a first line to getLog. It is reset to null so later log checks start
		// without it.
		ULog.setVersion("4.4.6");
		assertTrue(ULog.getLog().startsWith("Nagios version: 4.4.6\n"));
		ULog.setVersion(null);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
