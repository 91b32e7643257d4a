/*
 * Runs an account flagged as Icinga against a local TestServer that serves saved CSV and JSON
 * replies. It checks the tactical counts and the filtered lists, then the host and service detail
 * pages with the commands they post, then the account error a malformed detail reply raises. setUp
 * registers the two status CSV pages, sets interval 0 and the welcome flag, creates account 0 with
 * the Icinga flag and starts the service. Each test adds the pages it needs. The detail test reads
 * the server's recorded POST bodies by index, so the order of its commands matters.
 */
package es.renvara.android.tinaglight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.AccountError;
import es.renvara.android.tinaglight.model.AccountStatus;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.ServiceStatus;
import es.renvara.android.tinaglight.view.TiNagService;
import es.renvara.android.tinaglight.view.host.HostDetailActivity;
import es.renvara.android.tinaglight.view.host.HostListActivity;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * An account with the Icinga flag, served the Icinga stand-in's captured output: the poll with
 * its counts and lists, the detail pages and the commands sent from them.
 */
@RunWith(RobolectricTestRunner.class)
public class IcingaAccountTest {

	/**
	 * Prefix shared by every page path. Both detail paths end in jsonoutput, so the Icinga account
	 * reads detail as JSON rather than HTML.
	 */
	private static final String CGI = "/nagios4/cgi-bin/";
	/**
	 * Tests register a different file at this same path before each command, so the page reloaded
	 * after the command shows the new state.
	 */
	private static final String HOST = CGI + "extinfo.cgi?type=1&host=vpn-gateway&jsonoutput";
	private static final String SERVICE = CGI + "extinfo.cgi?type=2&host=backup&service=Last+backup&jsonoutput";
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		// The host list and service list CSV replies that one poll reads.
		server = new TestServer()
				.page(CGI + "status.cgi?hostgroup=all&style=hostdetail&nostatusheader&csvoutput", "icinga-hostlist.csv")
				.page(CGI + "status.cgi?host=all&nostatusheader&csvoutput", "icinga-servicelist.csv");
		TestSupport.prefs().edit().putString("interval", "0").putBoolean("welcome", true).commit();
		// The last argument sets the Icinga flag on account 0.
		TestSupport.account(0, "icinga", server.url(), true);
		TestSupport.startService();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pollShowsCountsAndLists() throws Exception {
		// with interval 0 the launcher asks for the poll when it resumes
		TacticalActivity tactical = Robolectric.buildActivity(TacticalActivity.class).setup().get();
		// Reads the counts only after servicesOk shows 3, because the screen fills in once the
		// poll's results arrive.
		TestSupport.idleUntil(() -> "3".equals(text(tactical, R.id.servicesOk)));
		// Order is down, unreachable, up, pending, so this reply holds 1 + 1 + 4 + 0 = 6 hosts.
		assertEquals("1 1 4 0", text(tactical, R.id.hostsDown) + " " + text(tactical, R.id.hostsUnreachable) + " "
				+ text(tactical, R.id.hostsUp) + " " + text(tactical, R.id.hostsPending));
		// Critical, warning, unknown, pending; with the 3 ok services that gives 9 services.
		assertEquals("4 1 1 0", text(tactical, R.id.servicesCritical) + " " + text(tactical, R.id.servicesWarning)
				+ " " + text(tactical, R.id.servicesUnknown) + " " + text(tactical, R.id.servicesPending));

		// The handler is given null for the view; list() then picks up the activity this click
		// started.
		tactical.onClickHostsDown(null);
		ListAdapter hosts = list(HostListActivity.class, tactical, R.id.hostList);
		assertEquals(1, hosts.getCount());
		assertEquals("vpn-gateway", ((Host) hosts.getItem(0)).getName());

		tactical.onClickServicesWarning(null);
		ListAdapter services = list(ServiceListActivity.class, tactical, R.id.serviceList);
		// The filtered service list mixes rows: item 0 is the host header fileserver, and item 1
		// is its warning service.
		assertEquals("fileserver", ((Host) services.getItem(0)).getName());
		assertEquals("Disk /srv", ((Service) services.getItem(1)).getName());
		assertEquals(ServiceStatus.WARN, ((Service) services.getItem(1)).getStatus());
	}

	@Test
	public void detailPagesShowStateAndSendCommands() throws Exception {
		// Registers the detail JSON pages and the cmd.cgi reply before the refresh, so every later
		// request finds a page.
		server.page(HOST, "icinga-extinfo-host-vpn-gateway.json").page(CGI + "cmd.cgi", "icinga-cmd-33-ack-response.html")
				.page(SERVICE, "icinga-extinfo-service-backup-Last-backup.json");
		Intent refresh = new Intent(TiNagService.INTENT_REFRESH).putExtra("account", 0);
		RuntimeEnvironment.getApplication().sendBroadcast(refresh);
		// Waits for status OK so the host and service indexes used below exist.
		TestSupport.idleUntil(() -> DataHelper.getInstance().getAccount(0).getStatus() == AccountStatus.OK);

		// the extras the host list passes for vpn-gateway, the fifth host
		HostDetailActivity hostPage = detail(HostDetailActivity.class, new Intent().putExtra("account", 0).putExtra("host", 4));
		assertEquals("CRITICAL - Host unreachable", text(hostPage, R.id.statusInformation));
		// The host has no comments until the acknowledgement is posted.
		assertEquals(0, comments(hostPage).getChildCount());

		// Served the acked page before onAck so the reload after the POST shows one comment.
		server.page(HOST, "icinga-extinfo-host-vpn-gateway-acked.json");
		hostPage.onAck(null);
		post(ShadowDialog.getLatestDialog(), "ISP notified");
		TestSupport.idleUntil(() -> comments(hostPage).getChildCount() == 1);
		// Command 33 posts host, persistent flag, author and comment text. The space in the
		// comment is sent as +, and send_notification is on.
		assertEquals("cmd_typ=33&cmd_mod=2&host=vpn-gateway&persistent=true&com_author=nagiosadmin"
				+ "&com_data=ISP+notified&send_notification=on", server.posts.get(0));
		assertEquals("ISP notified", text(comments(hostPage), R.id.comment));

		// Swapped in before the toggle so the reload reads notifications as disabled; the positive
		// button confirms the dialog.
		server.page(HOST, "icinga-extinfo-host-vpn-gateway-acked-notifications-off.json");
		hostPage.findViewById(R.id.notifications).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> "disabled".equals(text(hostPage, R.id.notifications)));
		// Second POST: command 25 carries only the host.
		assertEquals("cmd_typ=25&cmd_mod=2&host=vpn-gateway", server.posts.get(1));

		// backup is the fourth host, Last backup its first service
		ServiceDetailActivity servicePage = detail(ServiceDetailActivity.class,
				new Intent().putExtra("account", 0).putExtra("host", 3).putExtra("service", 0));
		// Indexes 3 and 0 pick backup and Last backup, the same pair as the SERVICE path.
		assertEquals("CRITICAL - last backup 3 days ago", text(servicePage, R.id.statusInformation));
		server.page(SERVICE, "icinga-extinfo-service-backup-Last-backup-comment.json");
		// This menu entry opens the comment dialog on the service page.
		shadowOf(servicePage).clickMenuItem(Menu.FIRST + 4);
		post(ShadowDialog.getLatestDialog(), "Tape drive replaced");
		TestSupport.idleUntil(() -> comments(servicePage).getChildCount() == 1);
		// Command 3 adds the service with + for the space. Unlike the host acknowledgement, it has
		// no send_notification.
		assertEquals("cmd_typ=3&cmd_mod=2&host=backup&service=Last+backup&persistent=true&com_author=nagiosadmin"
				+ "&com_data=Tape+drive+replaced", server.posts.get(2));
		assertEquals("Tape drive replaced", text(comments(servicePage), R.id.comment));

		// no extra page for Icinga, so no graph request
		TestSupport.idleUntil(TestSupport::requestsEnded);
		// Checks every broadcast the application sent during the test.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertNotEquals(TiNagService.INTENT_GET_HOST_EXTRA, sent.getAction());
			assertNotEquals(TiNagService.INTENT_GET_SERVICE_EXTRA, sent.getAction());
		}
	}

	@Test
	public void malformedDetailReplyIsAnAccountError() throws Exception {
		// Serves host list CSV at the service detail path, so the JSON detail reply cannot be
		// parsed.
		server.page(SERVICE, "icinga-hostlist.csv");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TiNagService.INTENT_REFRESH).putExtra("account", 0));
		NagiosAccount account = DataHelper.getInstance().getAccount(0);
		// Waits for the poll and any running request to end, so the detail request below runs
		// alone.
		TestSupport.idleUntil(() -> account.getStatus() == AccountStatus.OK && TestSupport.requestsEnded());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TiNagService.INTENT_GET_SERVICE_DETAIL)
				.putExtra("account", 0).putExtra("host", 3).putExtra("service", 0));
		// The unreadable reply surfaces as NO_NAGIOS_RESPOND on the account, not as an exception
		// in the test.
		TestSupport.idleUntil(() -> account.getError() == AccountError.NO_NAGIOS_RESPOND && TestSupport.requestsEnded());
	}

	/**
	 * Accepts an Activity or a ViewGroup and returns null when the id is absent, so a wait can
	 * poll before the view exists.
	 */
	private static String text(Object parent, int id) {
		TextView view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((ViewGroup) parent).findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private static ViewGroup comments(Activity page) {
		return page.findViewById(R.id.commentsTable);
	}

	/**
	 * Asserts the started intent targets the expected class, then builds that activity from the
	 * same intent and returns its list adapter.
	 */
	private static ListAdapter list(Class<? extends Activity> type, Activity from, int id) {
		Intent opened = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), opened.getComponent().getClassName());
		return ((ListView) Robolectric.buildActivity(type, opened).setup().get().findViewById(id)).getAdapter();
	}

	/**
	 * Sets the component on the given extras, builds the page and waits until its comments table
	 * can be found.
	 */
	private static <T extends Activity> T detail(Class<T> type, Intent extras) throws InterruptedException {
		T page = Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
		TestSupport.idleUntil(() -> page.findViewById(R.id.commentsTable) != null);
		return page;
	}

	/**
	 * Types the comment into the dialog's field, then presses its post button.
	 */
	private static void post(Dialog dialog, String comment) {
		((TextView) dialog.findViewById(R.id.comment)).setText(comment);
		dialog.findViewById(R.id.buttonPost).performClick();
	}
}
