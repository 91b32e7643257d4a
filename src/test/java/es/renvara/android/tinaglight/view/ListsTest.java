/*
 * Checks the host and service lists on the captured Nagios 4 pages. open() starts a TestServer,
 * account 0 and the service, opens the list activity with the account extra, and loads it with the
 * menu's refresh. It stops the server once rows appear, so later filter picks and the update
 * broadcast work only on data already loaded. Rows are built through the adapter's getView, taps
 * go through performItemClick and the next started activity, and filters are picked by clicking
 * items of the latest AlertDialog.
 */
package es.renvara.android.tinaglight.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.TestServer;
import es.renvara.android.tinaglight.TestSupport;
import es.renvara.android.tinaglight.view.host.HostListActivity;
import es.renvara.android.tinaglight.view.service.ServiceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The host and service lists on pages captured from Nagios 4: rows, flags, taps, filter rules, demo limits. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	private static <T extends Activity> T open(Class<T> type) throws Exception {
		return open(type, -1);
	}

	/**
	 * Opens the list of account 0 as the tactical page does, picks the menu filter's entry (if
	 * not -1) before the list is there, then loads it with the menu's refresh.
	 */
	private static <T extends Activity> T open(Class<T> type, int filter) throws Exception {
		TestServer server = TestServer.nagios();
		TestSupport.prefs().edit().putString("interval", "0").commit();
		TestSupport.account(0, "nagios", server.url(), false);
		TestSupport.startService();
		T a = Robolectric.buildActivity(type, new Intent().putExtra("account", 0)).setup().get();
		// The empty view shows before the refresh, since no data has been loaded yet.
		assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
		if (filter >= 0) {
			a.onOptionsItemSelected(new RoboMenuItem(5));
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(filter);
		}
		a.onOptionsItemSelected(new RoboMenuItem(2));
		// Waits for both an adapter and at least one row, so the list has really been filled.
		TestSupport.idleUntil(() -> list(a).getAdapter() != null && list(a).getCount() > 0);
		server.stop();
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(a instanceof HostListActivity ? R.id.hostList : R.id.serviceList);
	}

	private static View row(Activity a, int position, int id) {
		// A null convertView makes the adapter build a new row for each call.
		return list(a).getAdapter().getView(position, null, list(a)).findViewById(id);
	}

	private static String text(Activity a, int position, int id) {
		// Concatenating with "" turns the CharSequence into a String.
		return "" + ((TextView) row(a, position, id)).getText();
	}

	private static String text(Activity a, int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	/** Picks an entry of the filter dialog opened by the view and gives the subtitle. */
	private static String filter(Activity a, int opener, int which) throws Exception {
		a.findViewById(opener).performClick();
		// A condition that is already true only idles the main looper once, so the dialog opened
		// by the click is shown.
		TestSupport.idleUntil(() -> true);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		return text(a, R.id.subTitle);
	}

	private static Intent tap(Activity a, int position) {
		// The position serves as both position and id; tap returns null when no activity was
		// started.
		list(a).performItemClick(null, position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void hostList() throws Exception {
		HostListActivity a = open(HostListActivity.class);
		assertEquals("nagios Host list", text(a, R.id.title) + " " + text(a, R.id.subTitle));
		assertEquals(6, list(a).getCount());
		assertEquals("branch-office UNREACHABLE", text(a, 0, R.id.hostName) + " " + text(a, 0, R.id.hostStatus));
		assertEquals(View.VISIBLE, row(a, 2, R.id.iconComment).getVisibility());
		// Row 3 holds the demo limit marker instead of a host, and tapping it opens nothing, as
		// checked below.
		assertEquals("-Light version Limit-", text(a, 3, R.id.hostName));
		Intent detail = tap(a, 1);
		assertEquals(".view.host.HostDetailActivity", detail.getComponent().getShortClassName());
		// The extras carry account 0 and the tapped row's host index, 1.
		assertEquals("0 1", detail.getIntExtra("account", -1) + " " + detail.getIntExtra("host", -1));
		assertNull(tap(a, 3));

		assertEquals("All faulty", filter(a, R.id.subTitle, 1));
		// Entry 1, "All faulty", keeps 2 hosts.
		assertEquals(2, list(a).getCount());
		assertEquals("router-remote", text(a, 1, R.id.hostName));
		assertEquals(View.VISIBLE, row(a, 1, R.id.iconAck).getVisibility());
		assertEquals("DOWN", filter(a, R.id.imageFilter, 2));
		// the next update keeps the filter
		a.sendBroadcast(new Intent(TiNagService.INTENT_HOSTLIST_CHANGED).putExtra("account", 0));
		TestSupport.idleUntil(() -> true);
		assertEquals("1 DOWN", list(a).getCount() + " " + text(a, R.id.subTitle));
		// The extra is the host's index in the full list, 4, not its filtered position, 0.
		assertEquals(4, tap(a, 0).getIntExtra("host", -1));
		assertEquals("PENDING", filter(a, R.id.subTitle, 5));
		assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
		// Entry 0 removes the filter: the filter icon hides and all 6 rows return.
		filter(a, R.id.subTitle, 0);
		assertEquals(View.GONE, a.findViewById(R.id.imageFilter).getVisibility());
		assertEquals(6, list(a).getCount());
	}

	@Test
	public void serviceList() throws Exception {
		ServiceListActivity a = open(ServiceListActivity.class);
		// The service list has 17 rows in all, including host rows and the limit marker.
		assertEquals(17, list(a).getCount());
		assertEquals("branch-office", text(a, 0, R.id.hostName));
		assertEquals("PING CRITICAL", text(a, 1, R.id.serviceName) + " " + text(a, 1, R.id.serviceStatus));
		assertEquals("-DEMO version Limit-", text(a, 4, R.id.serviceName));
		Intent detail = tap(a, 3);
		assertEquals(".view.service.ServiceDetailActivity", detail.getComponent().getShortClassName());
		// Account 0, host 1 and service 0 of that host.
		assertEquals("0 1 0", detail.getIntExtra("account", -1) + " " + detail.getIntExtra("host", -1)
				+ " " + detail.getIntExtra("service", -1));
		assertNull(tap(a, 5));

		a.onOptionsItemSelected(new RoboMenuItem(5));
		TestSupport.idleUntil(() -> true);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Menu filter entry 1 keeps 11 of the 17 rows.
		assertEquals(11, list(a).getCount());
		assertEquals("All faulty", filter(a, R.id.imageFilter, 1));
		assertEquals("PENDING", filter(a, R.id.subTitle, 6));
		assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
	}

	@Test
	public void serviceFilterPickedBeforeTheListLoadsHoldsThroughItsUpdates() throws Exception {
		ServiceListActivity a = open(ServiceListActivity.class, 1);
		// A filter picked before loading gives the same 11 rows and subtitle as picking it
		// afterwards from the menu.
		assertEquals("11 All faulty", list(a).getCount() + " " + text(a, R.id.subTitle));
	}
}
