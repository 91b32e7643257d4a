/*
 * Robolectric tests that drive the host and service detail pages against a local TestServer
 * serving captured Nagios 4 and graph pages. @Before loads the host and service lists of account
 * 0. open then starts a detail page, and send runs a command: it waits for the POST to reach the
 * server, replaces the extinfo.cgi page with the state the command should produce, and waits for
 * the page to reload. Assertions check the POST bodies sent to cmd.cgi, the shown texts and the
 * acknowledge actions offered. The last tests cover a response cut off mid-body and a self-signed
 * HTTPS server, with and without acceptAllSSL.
 */
package es.renvara.android.tinaglight;

import static es.renvara.android.tinaglight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.*;
import es.renvara.android.tinaglight.view.*;
import es.renvara.android.tinaglight.view.host.HostDetailActivity;
import es.renvara.android.tinaglight.view.service.ServiceDetailActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.*;

import javax.net.ssl.*;

/** Detail pages, graphs and commands on captured pages of Nagios 4 and the graph stand-in; accept-all SSL. */
@RunWith(RobolectricTestRunner.class)
public class DetailPagesTest {
	/**
	 * OK is the page cmd.cgi answers with unless a test registers another one.
	 */
	static final String CGI = "/nagios4/cgi-bin/", CMD = CGI + "cmd.cgi", OK = "nagios-cmd-34-ack-response.html";
	/**
	 * Bases of captured extinfo pages; a suffix such as "-acked" or "-disabled" picks a variant,
	 * and ".html" the plain one.
	 */
	static final String PL = "nagios-extinfo-service-webserver-Load", PR = "nagios-extinfo-host-router-remote", PW = "nagios-extinfo-host-webserver";
	/**
	 * The tail of every comment and acknowledgement body, between the target and com_data.
	 */
	static final String BY = "&persistent=true&com_author=nagiosadmin";
	/**
	 * settings reads the views in this order and toggle taps them in this order, so the expected
	 * command lists follow it.
	 */
	static final int[] SETTINGS = {R.id.activeChecks, R.id.passiveChecks, R.id.obsessing, R.id.notifications, R.id.eventHandler, R.id.flapDetection};
	TestServer server;
	String extinfo;

	@Before
	public void lists() throws Exception {
		// Serves the host list and service list pages the list fetch reads, and the default reply
		// for cmd.cgi.
		server = new TestServer().page(CGI + "status.cgi?hostgroup=all&style=hostdetail&limit=0", "nagios-hostlist-flags.html")
				.page(CGI + "status.cgi?host=all&limit=0", "nagios-servicelist-flags.html").page(CMD, OK);
		prefs().edit().putString("interval", "0").commit();
		account(0, "nagios", server.url(), false);
		startService();
		lists(0);
	}

	@After
	public void stop() throws Exception {
		// Lets requests still in progress finish before the server goes away.
		idle(1000); // the requests under way end before the server does
		server.stop();
	}

	static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	static void lists(int account) throws InterruptedException {
		NagiosAccount acc = DataHelper.getInstance().getAccount(account);
		// Resetting the status first means the wait ends only once this broadcast's fetch sets a
		// new one; a status left over from an earlier fetch would end it at once.
		acc.setStatus(AccountStatus.UNKNOWN);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TiNagService.INTENT_GET_LISTS).putExtra("account", account));
		idleUntil(() -> acc.getStatus() != AccountStatus.UNKNOWN);
	}

	static Host host(String name) {
		// Returns null when account 0 has no host of that name.
		for (Host h : DataHelper.getInstance().getHostList(DataHelper.getInstance().getAccount(0))) {
			if (h.getName().equals(name)) return h;
		}
		return null;
	}

	/** Opens the page with the extras the list screens pass; it is pending until extinfo.cgi answers with page. */
	DetailPageActivity open(String host, String service, String page) throws Exception {
		// For host webserver and service Load this gives
		// extinfo.cgi?type=2&host=webserver&service=Load; with no service it gives
		// type=1&host=webserver.
		extinfo = CGI + "extinfo.cgi?type=" + (service == null ? "1&host=" + host : "2&host=" + host + "&service=" + service);
		server.page(extinfo, page);
		Host h = host(host);
		Class<? extends DetailPageActivity> kind = service == null ? HostDetailActivity.class : ServiceDetailActivity.class;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), kind).putExtra("account", 0).putExtra("host", h.getIndex());
		// Finds the service's index by name; with service null, no "service" extra is added.
		for (Service s : h.getServiceList()) {
			if (s.getName().equals(service)) i.putExtra("service", s.getIndex());
		}
		ActivityController<? extends DetailPageActivity> c = Robolectric.buildActivity(kind, i).create();
		assertEquals("Pending", text(c.get(), R.id.message));
		// graphs read for another page may come while this one is pending
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TiNagService.INTENT_EXTRA_CHANGED));
		// Runs the rest of the lifecycle, then waits until the hostStatus view exists, which
		// happens once the extinfo page has been read.
		c.start().postCreate(null).resume().visible();
		idleUntil(() -> c.get().findViewById(R.id.hostStatus) != null);
		return c.get();
	}

	static String text(View v, int id) {
		// Turns non-breaking spaces into plain spaces and trims the ends, so comparisons ignore
		// padding.
		return ((TextView) v.findViewById(id)).getText().toString().replace('\u00a0', ' ').trim();
	}

	static String text(DetailPageActivity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String comments(DetailPageActivity a) {
		ViewGroup table = (ViewGroup) a.findViewById(R.id.commentsTable);
		String s = "";
		// Each comment row's text followed by ";", for example "Looking into it;". An empty table
		// gives "".
		for (int k = 0; k < table.getChildCount(); k++) s += text(table.getChildAt(k), R.id.comment) + ";";
		return s;
	}

	static String settings(DetailPageActivity a) {
		String s = "";
		for (int id : SETTINGS) s += text(a, id) + " ";
		return s.trim();
	}

	/** Selects the menu item titled so; returns the acknowledge actions offered: the button, then the menu's. */
	static String menu(DetailPageActivity a, String title) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		// "button" comes first when the acknowledge button is visible.
		String offers = a.findViewById(R.id.buttonAck).getVisibility() == View.VISIBLE ? "button" : "";
		for (int k = 0; k < m.size(); k++) {
			MenuItem item = m.getItem(k);
			if (item.getTitle().equals(title)) a.onOptionsItemSelected(item);
			// A title of null selects nothing. "ck" matches both "Acknowledge" and "Remove
			// acknowledgement", so only acknowledge actions are listed.
			if (item.isVisible() && item.getTitle().toString().contains("ck")) offers += " " + item.getTitle();
		}
		return offers.trim();
	}

	static void yes() {
		// Idles so the dialog is shown, clicks its positive button, then runs one queued task so
		// the click's work runs.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/** Writes text in the dialog of the menu item (null: the acknowledge button) and posts it. */
	static Runnable post(DetailPageActivity a, String item, String text, boolean notify) {
		return () -> {
			if (item == null) a.findViewById(R.id.buttonAck).performClick(); else menu(a, item);
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.comment)).setText(text);
			// The notify box starts checked; unchecking it drops send_notification=on from the
			// body, as in the host acknowledgement below.
			if (!notify) ((CheckBox) d.findViewById(R.id.checkNotify)).setChecked(false);
			d.findViewById(R.id.buttonPost).performClick();
		};
	}

	static Runnable delete(DetailPageActivity a) {
		// Clicks the first comment row, then confirms the dialog that follows.
		return () -> { ((ViewGroup) a.findViewById(R.id.commentsTable)).getChildAt(0).performClick(); yes(); };
	}

	/** Runs a command and returns its POST body; then extinfo.cgi answers with page and the page follows. */
	String send(DetailPageActivity a, Runnable command, String page) throws Exception {
		int n = server.posts.size();
		command.run();
		// Waits up to 500 × 20 ms, that is 10 s, for a new POST.
		for (int k = 0; k < 500 && server.posts.size() == n; k++) Thread.sleep(20);
		if (page != null) {
			server.page(extinfo, page);
			// Done when no refresh is pending and both progress indicators are hidden.
			idleUntil(() -> a.getRefreshListener() == null && a.findViewById(R.id.progressComments).getVisibility() != View.VISIBLE
					&& a.findViewById(R.id.progressSettings).getVisibility() != View.VISIBLE);
		}
		// The first POST after the command; if none arrived in time, get throws.
		return server.posts.get(n);
	}

	@Test
	public void hostPageShowsExtinfoAndGraphs() throws Exception {
		server.page("/pnp4nagios/index.php/graph?host=webserver&srv=_HOST_", "pnp-graph-webserver-host.html");
		DetailPageActivity a = open("webserver", null, PW + ".html");
		assertTrue(text(a, R.id.hostStatus).startsWith("UP"));
		assertEquals("OK: Host is alive", text(a, R.id.statusInformation));
		assertEquals("enabled enabled enabled enabled enabled enabled", settings(a));
		assertEquals("", menu(a, null));
		GraphWatcher g = (GraphWatcher) a.findViewById(R.id.graphWatcher);
		// Retries until a dialog exists, since the graph list is read in the background.
		idleUntil(() -> { g.showListDialog(); return ShadowAlertDialog.getLatestAlertDialog() != null; });
		assertTrue(graphs().startsWith("4 Hours - Host Perfdata, 25 Hours - Host Perfdata"));
	}

	@Test
	public void servicePageShowsExtinfo() throws Exception {
		DetailPageActivity a = open("webserver", "Load", PL + ".html");
		assertTrue(text(a, R.id.hostStatus).startsWith("WARNING"));
		assertEquals("load1=5.12", text(a, R.id.performanceData));
		assertEquals("enabled enabled enabled enabled enabled enabled", settings(a));
		// A service in WARNING offers acknowledgement both as the button and as a menu item.
		assertEquals("button Acknowledge", menu(a, null));
	}

	static String graphs() {
		ListAdapter l = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		String s = "";
		for (int k = 0; k < l.getCount(); k++) s += (k > 0 ? ", " : "") + l.getItem(k);
		return s;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void graphsFromTheExtraPage() throws Exception {
		String pnp = "/pnp4nagios/index.php/";
		server.page(pnp + "graph?host=webserver&srv=Load", "pnp-graph-webserver-Load.html")
				.page(pnp + "image?host=webserver&srv=Load&view=0&source=0", "pnp-image-webserver-Load-view0.png")
				.page(pnp + "image?host=webserver&srv=Load&view=1&source=0", "pnp-image-webserver-Load-view1.png");
		DetailPageActivity a = open("webserver", "Load", PL + ".html");
		GraphWatcher g = (GraphWatcher) a.findViewById(R.id.graphWatcher);
		// Pixel (5, 5) tells the two images apart: no touch shows view 0, a touch near the right
		// edge shows view 1, and a touch near the left edge goes back to view 0. colour[k % 2]
		// gives 0, 1, 0.
		int[] colour = {0xff4682b4, 0xff3ca05a};
		int[] touches = {-1, g.getWidth() - 5, 5};
		for (int k = 0; k < 3; k++) {
			if (touches[k] >= 0) g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touches[k], 5, 0));
			int shown = colour[k % 2];
			idleUntil(() -> g.getGraph() != null && g.getGraph().getPixel(5, 5) == shown);
		}
		// A touch in the middle opens the graph list.
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, g.getWidth() / 2, 5, 0));
		assertEquals("4 Hours - Load, 25 Hours - Load, One Week - Load, One Month - Load, One Year - Load", graphs());
		// Item 1 is "25 Hours - Load", which is view 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idleUntil(() -> g.getGraph() != null && g.getGraph().getPixel(5, 5) == colour[1]);
		// the refreshed page reads the extra page again: still five graphs
		menu(a, "Refresh");
		idle(2000);
		g.showListDialog();
		// Still five rather than ten, so reading the extra page again replaces the graphs instead
		// of adding to them.
		assertEquals(5, graphs().split(", ").length);
	}

	@Test
	public void acknowledgeAndRemove() throws Exception {
		DetailPageActivity a = open("webserver", "Load", PL + ".html");
		// Service acknowledgement is cmd_typ 34, removing it is 52; for a host they are 33 and 51.
		assertEquals("cmd_typ=34&cmd_mod=2&host=webserver&service=Load" + BY + "&com_data=Looking+into+it&send_notification=on",
				send(a, post(a, null, "Looking into it", true), PL + "-acked.html"));
		assertEquals("Looking into it;", comments(a));
		assertEquals("Remove acknowledgement", menu(a, null));
		assertEquals("cmd_typ=52&cmd_mod=2&host=webserver&service=Load" + BY,
				send(a, () -> menu(a, "Remove acknowledgement"), PL + ".html"));
		assertEquals("button Acknowledge", menu(a, null));

		DetailPageActivity h = open("router-remote", null, PR + "-acked.html");
		assertEquals("Remove acknowledgement", menu(h, null));
		assertEquals("cmd_typ=51&cmd_mod=2&host=router-remote" + BY,
				send(h, () -> menu(h, "Remove acknowledgement"), PR + ".html"));
		assertEquals("button Acknowledge", menu(h, null));
		assertEquals("cmd_typ=33&cmd_mod=2&host=router-remote" + BY + "&com_data=Line+is+down",
				send(h, post(h, "Acknowledge", "Line is down", false), PR + "-acked.html"));
		// The acknowledged router page lists two comments.
		assertEquals("Line is down, provider called;ack;", comments(h));
	}

	@Test
	public void addAndDeleteComments() throws Exception {
		DetailPageActivity a = open("webserver", "Load", PL + ".html");
		assertEquals("cmd_typ=3&cmd_mod=2&host=webserver&service=Load" + BY + "&com_data=Looking+into+it",
				send(a, post(a, "Add comment", "Looking into it", true), PL + "-acked.html"));
		assertEquals("Looking into it;", comments(a));
		// com_id comes from the shown page; a service comment is deleted with cmd_typ 4 and a host
		// comment with 2.
		assertEquals("cmd_typ=4&cmd_mod=2&com_id=1", send(a, delete(a), PL + ".html"));
		assertEquals("", comments(a));

		DetailPageActivity h = open("router-remote", null, PR + ".html");
		assertEquals("cmd_typ=1&cmd_mod=2&host=router-remote" + BY + "&com_data=Line+is+down%2C+provider+called",
				send(h, post(h, "Add comment", "Line is down, provider called", true), PR + "-acked.html"));
		assertEquals("Line is down, provider called;ack;", comments(h));
		assertEquals("cmd_typ=2&cmd_mod=2&com_id=5", send(h, delete(h), PR + ".html"));
		assertEquals("", comments(h));
	}

	@Test
	public void recheckInTheServersDateFormat() throws Exception {
		DetailPageActivity a = open("webserver", "Load", PL + ".html");
		String posted = send(a, () -> a.findViewById(R.id.buttonRecheck).performClick(), PL + ".html");
		// "+" is an encoded space and %3A an encoded colon. The date starts with two two-digit
		// fields and then the year.
		assertTrue(posted, posted.matches("cmd_typ=7&cmd_mod=2&force_check=on&host=webserver&service=Load&start_time=\\d\\d-\\d\\d-20\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d"));
		// a server with ISO 8601 dates gets the start time in that format
		host("webserver").setLastCheck("2026-12-13 01:35:26");
		DetailPageActivity h = open("webserver", null, PW + ".html");
		posted = send(h, () -> h.findViewById(R.id.buttonRecheck).performClick(), PW + ".html");
		assertTrue(posted, posted.matches("cmd_typ=96&cmd_mod=2&force_check=on&host=webserver&start_time=20\\d\\d-\\d\\d-\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d"));
	}

	/** Taps each setting in turn, the server then showing it flipped (all six on or all off), twice round. */
	String toggle(DetailPageActivity a, String on, String off) throws Exception {
		String commands = "";
		for (int round = 0; round < 2; round++) {
			for (int k = 0; k < 6; k++) {
				int id = SETTINGS[k];
				// split("&")[0] keeps "cmd_typ=N", and substring(8) drops the 8 characters
				// "cmd_typ=". The page alternates between off and on, so after each tap the server
				// shows the settings flipped.
				commands += send(a, () -> { a.findViewById(id).performClick(); yes(); }, (k + round) % 2 == 0 ? off : on).split("&")[0].substring(8) + " ";
			}
			// Each round ends on the all-disabled page. The first round, starting from enabled,
			// sends the disable commands; the second, starting from disabled, sends the enable
			// commands.
			server.page(extinfo, off);
			menu(a, "Refresh");
			idleUntil(() -> settings(a).startsWith("disabled"));
		}
		return commands.trim();
	}

	@Test
	public void settingsSendTheirCommandAndThePageFollows() throws Exception {
		DetailPageActivity a = open("webserver", "Load", PL + ".html");
		a.findViewById(R.id.notifications).performClick();
		// Tapping a setting asks for confirmation before anything is sent.
		assertEquals("Disable Notifications?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("6 39 100 22 46 59 5 40 99 23 45 60", toggle(a, PL + ".html", PL + "-disabled.html"));
		assertTrue(server.posts.get(0).endsWith("&host=webserver&service=Load"));
		DetailPageActivity h = open("webserver", null, PW + ".html");
		assertEquals("48 92 102 24 44 57 47 93 101 25 43 58", toggle(h, PW + ".html", PW + "-disabled.html"));
		// POST 12 is the first one from the host page, after the twelve from the service page.
		assertTrue(server.posts.get(12).endsWith("&host=webserver"));
	}

	@Test
	public void refusedCommandShowsTheServersMessage() throws Exception {
		server.page(CMD, "nagios-cmd-error-response.html");
		DetailPageActivity a = open("webserver", "Load", PL + ".html");
		// An empty comment is refused; page null means send does not wait for a reload.
		send(a, post(a, "Acknowledge", "", true), null);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Comment was not entered", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// a reply that is no monitoring page is reported too
		ShadowAlertDialog.reset();
		server.page(CMD, "pnp-graph-webserver-Load.html");
		send(a, post(a, "Acknowledge", "Looking into it", true), null);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("NoNagiosRespond"));
		// sent again with a comment it goes through, and both waits for the change end
		server.page(CMD, OK);
		send(a, post(a, "Acknowledge", "Looking into it", true), PL + "-acked.html");
		idle(1500);
		idleUntil(() -> a.getRefreshListener() == null);
	}

	@Test
	public void detailPageCutOffIsAnAccountErrorAndAClosedPageStopsListening() throws Exception {
		NagiosAccount acc = DataHelper.getInstance().getAccount(0);
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), HostDetailActivity.class).putExtra("account", 0)
				.putExtra("host", host("webserver").getIndex());
		// Port 0 takes any free port; accept gives up after 20 s.
		try (ServerSocket cut = new ServerSocket(0)) {
			cut.setSoTimeout(20000);
			acc.setHostname("http://127.0.0.1:" + cut.getLocalPort() + "/nagios4");
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TiNagService.INTENT_GET_HOST_DETAIL).putExtras(detail));
			idleUntil(() -> true);
			try (Socket s = cut.accept()) {
				// The header promises 9999 bytes but far fewer are sent. Linger 0 makes close
				// reset the connection, so the read fails in the middle of the body.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9999\r\n\r\nProduced by Nagios\n".getBytes());
				Thread.sleep(300);
				s.setSoLinger(true, 0);
			}
			idleUntil(() -> acc.getError() == AccountError.NO_NAGIOS_RESPOND);
		}
		Intent changed = new Intent("es.renvara.android.tinaglight.HOST_CHANGED");
		// The receiver count before and after a full setup and destroy must match, so the
		// destroyed page has unregistered its receiver.
		int listening = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(changed).size();
		Robolectric.buildActivity(HostDetailActivity.class, detail).setup().destroy();
		assertEquals(listening, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(changed).size());
	}

	@Test
	public void selfSignedHttpsNeedsAcceptAllSSL() throws Exception {
		// nanoTime keeps the keystore file name unique for each run.
		String store = "target/tls-" + System.nanoTime() + ".p12";
		// keytool generates an RSA key pair with a self-signed certificate for CN=localhost.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store, "-storepass", "secret",
				"-keyalg", "RSA", "-dname", "CN=localhost").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", ex -> {
			// Queries starting with "hostgroup" get the host list page; all others get the service
			// list page.
			byte[] page = getClass().getResourceAsStream("/pages/nagios-" + (ex.getRequestURI().getQuery().startsWith("hostgroup") ? "host" : "service") + "list-flags.html").readAllBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		https.start();
		try {
			account(1, "secure", "https://127.0.0.1:" + https.getAddress().getPort() + "/nagios4", false);
			NagiosAccount acc = DataHelper.getInstance().getAccount(1);
			lists(1);
			// Without acceptAllSSL the self-signed certificate is rejected and reported as a
			// certificate error.
			assertEquals(AccountError.CERTIFICATE_ERROR, acc.getError());
			prefs().edit().putBoolean("acceptAllSSL", true).commit();
			lists(1);
			assertEquals(AccountStatus.OK, acc.getStatus());
			// The captured host list page contains six hosts.
			assertEquals(6, DataHelper.getInstance().getHostList(acc).size());
		} finally {
			https.stop(0);
		}
	}
}
