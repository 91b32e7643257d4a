/*
 * Lists the hosts of one account, taken from DataHelper's host list under the account's name, with
 * an optional status filter. The filter is kept in activeFilter as one flag per HostStatus ordinal
 * slot. show rebuilds the list, applies the intent's filter on first display or keeps the current
 * one on later rebuilds, and sets the title. A receiver registered in onResume and unregistered in
 * onPause calls show(true) whenever a HOSTLIST_CHANGED broadcast arrives. The refresh menu item
 * sends a GET_HOSTLIST broadcast, and tapping a host opens HostDetailActivity with its indexes.
 */
package es.renvara.android.tinaglight.view.host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.HostStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.BaseActivity;
import es.renvara.android.tinaglight.view.config.ConfigurationActivity;
import es.renvara.android.tinaglight.view.help.HelpActivity;
import es.renvara.android.tinaglight.view.log.NotificationLogActivity;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show a list of hosts.
 * Supports filtering by HostStatus. 
 *
 */
public class HostListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * The menu ids are consecutive from Menu.FIRST. The items are added in a different order and
	 * get their own shortcut keys.
	 */
	private static final int MENU_CONFIG = Menu.FIRST;
	private static final int MENU_REFRESH = Menu.FIRST + 1;
	private static final int MENU_HELP = Menu.FIRST + 2;
	private static final int MENU_LOG = Menu.FIRST + 3;
	private static final int MENU_FILTER = Menu.FIRST + 4;
	private NagUpdateReceiver updateReceiver;
	private NagiosAccount account;
	DataHelper dataHelper;
	private HostListAdapter hostListAdapter;
	private ListView hostListView;
	/**
	 * Four flags indexed by HostStatus ordinal; when all are false no filter applies. They outlive
	 * each rebuild: showHostList creates an adapter without a filter, and show sets the filter on
	 * it again from these flags.
	 */
	private boolean[] activeFilter = new boolean[4];

	@Override
	protected int getActiveAccountIndex() {
		// Uses the account resolved in show.
		return account.getIndex();
	}

	/**
	 * Called on first displaying of the activity / on app-startup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataHelper = DataHelper.getInstance();
		// false lets the filter extra from the intent apply on first display.
		show(false);
		//Display banner
		showAd((ViewGroup)findViewById(R.id.main));
		
		try {
			JSONObject j = new JSONObject("{ test : null}");
			String next = j.getString("test");
			Toast t = Toast.makeText(this, next, Toast.LENGTH_LONG);
			t.show();
		} catch (JSONException e) {
			throw new RuntimeException("FAIL");
		}
	}

	/**
	 * Displays the host-list.
	 */
	protected void show(boolean keepFilters) {
		// The account is read again from the intent on every rebuild and defaults to index 0.
		int accountIndex = getIntent().getIntExtra("account", 0);
		account = DataHelper.getInstance().getAccount(accountIndex);
		// Replaces the layout and adapter, which drops any filter held by the old adapter.
		showHostList();
		
		// check for auto-filter for toplevel accounts
		if (!keepFilters){
			// -1 means the intent carries no filter. FAULTY is not a slot of its own: it sets both
			// the DOWN and UNREACHABLE slots.
			int filterIndex = getIntent().getIntExtra("filter", -1);
			if(filterIndex >= 0){
				if (filterIndex == HostStatus.FAULTY.ordinal()) {
					activeFilter[HostStatus.DOWN.ordinal()] = true;
					activeFilter[HostStatus.UNREACHABLE.ordinal()] = true;
				} else {
					activeFilter[filterIndex] = true;
				}
			}
		}
		String subTitle = getResources().getString(R.string.hostList);
		if(isFilterSet()){
			subTitle = getFilterName(activeFilter);
			// The adapter is null only before showHostList has run. Setting it on the list again
			// makes the list redraw with the filter.
			if(hostListAdapter!=null){
				Toast.makeText(this, "apply filter", Toast.LENGTH_LONG);
				hostListAdapter.setFilter(activeFilter);
				hostListView.setAdapter(hostListAdapter);
			}
			getTitleBar().showFilter();
		}
		setTitleBar(account.getAccountname(), subTitle);
	}

	/**
	 * Displays the hosts.
	 */
	protected void showHostList() {
		setContentView(R.layout.activity_hostlist);
		hostListAdapter = new HostListAdapter(this);
		// The host list is a map keyed by account name, so the adapter gets only this account's
		// hosts.
		hostListAdapter.setDataList(DataHelper.getInstance().getHostList().get(account.getAccountname()));
		hostListView = (ListView) findViewById(R.id.hostList);
		hostListView.setAdapter(hostListAdapter);
		hostListView.setOnItemClickListener(this);
		View emptyView = findViewById(R.id.emptyView);
		// The empty view replaces the list whenever the adapter has no rows.
		hostListView.setEmptyView(emptyView);
		enableFilterEvent();
	}

	/**
	 * Displays a waiting message.
	 */
	protected void showWaiting() {
		setContentView(R.layout.activity_message);
		setViewValue(R.id.message, R.string.pending);
		((ProgressBar) findViewById(R.id.progressBar))
				.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.accountSetup)).setVisibility(View.GONE);
	}

	/**
	 * Opens a new HostDetailActivity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Host host = (Host) hostListAdapter.getItem(position);
		// The placeholder row with the limit name is not opened as a host.
		if (host != null && !host.getName().equals("-Light version Limit-")) {
			Intent intent = new Intent(this, HostDetailActivity.class);
			intent.putExtra("host", host.getIndex());
			intent.putExtra("account", account.getIndex());
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the receiver is only active while the
		// activity is in front.
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter(
				"es.renvara.android.tinaglight.HOSTLIST_CHANGED");
		updateReceiver = new NagUpdateReceiver();
		registerReceiver(updateReceiver, filter);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add(Menu.NONE, MENU_CONFIG, Menu.NONE, getString(R.string.config));
		item.setIcon(android.R.drawable.ic_menu_preferences);
		item.setShortcut('0', 'c');

		item = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getString(R.string.refresh));
		item.setIcon(android.R.drawable.ic_menu_revert);
		item.setShortcut('1', 'r');

		item = menu.add(Menu.NONE, MENU_LOG, Menu.NONE, getString(R.string.log));
		item.setIcon(R.drawable.log);
		item.setShortcut('3', 'l');
		
		item = menu.add(Menu.NONE, MENU_HELP, Menu.NONE, getString(R.string.help));
		item.setIcon(android.R.drawable.ic_menu_help);
		item.setShortcut('2', 'h');

		item = menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, getString(R.string.filter));
		item.setIcon(R.drawable.menufilter);
		item.setShortcut('4', 'f');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of the superclass call is ignored; ids not matched here return false.
		super.onOptionsItemSelected(item);
		Intent myIntent = null;
		switch (item.getItemId()) {
		case MENU_CONFIG:
			myIntent = new Intent(this, ConfigurationActivity.class);
			startActivityForResult(myIntent, 0);
			return true;
		case MENU_HELP:
			myIntent = new Intent(this, HelpActivity.class);
			startActivityForResult(myIntent, 0);
			return true;
		case MENU_LOG:
			myIntent = new Intent(this, NotificationLogActivity.class);
			startActivityForResult(myIntent, 0);
			return true;
		case MENU_REFRESH:
			// The refresh is asked for by broadcast. The list is redrawn when the HOSTLIST_CHANGED
			// broadcast comes back to the receiver.
			Intent intent = new Intent("es.renvara.android.tinaglight.GET_HOSTLIST");
			intent.putExtra("account", account.getIndex());
			sendBroadcast(intent);
			return true;
		case MENU_FILTER:
			Dialog dlg = createFilterDialog();
			dlg.show();
			return true;
		}
		return false;
	}

	protected Dialog createFilterDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.filter)
				.setItems(
						getResources()
								.getTextArray(R.array.filter_dialog_hosts),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The filter icon may be missing from the current layout, which is
								// why every use below checks it for null.
								View filterIcon = findViewById(R.id.imageFilter);
								Log.e("TiNag", "selected [" + which
										+ "]");
								String subTitle = getResources().getString(R.string.hostList);
								// Dialog item order: 0 clears the filter, 1 shows DOWN and
								// UNREACHABLE together, and each later item maps to slot which
								// minus 2. The array must therefore hold at most 6 entries.
								if (which == 0) {
									// discard filter - show all
									hostListAdapter.setFilter(null);
									activeFilter = new boolean[4];
									if(filterIcon != null)
										filterIcon.setVisibility(View.GONE);
								} else if (which == 1) {
									boolean[] f = new boolean[4];
									f[HostStatus.DOWN.ordinal()] = true;
									f[HostStatus.UNREACHABLE.ordinal()] = true;
									hostListAdapter.setFilter(f);
									activeFilter = f;
									subTitle = "All faulty";
									if(filterIcon != null)
										filterIcon.setVisibility(View.VISIBLE);
								} else {
									boolean[] f = new boolean[4];
									f[which - 2] = true;
									hostListAdapter.setFilter(f);
									activeFilter = f;
									subTitle = getFilterName(f);
									if(filterIcon != null)
										filterIcon.setVisibility(View.VISIBLE);
								}
								// The adapter is set again so the list redraws with the new
								// filter, which activeFilter keeps for the next rebuild.
								hostListView.setAdapter(hostListAdapter);
								
								setTitleBar(account.getAccountname(), subTitle);
							}
						}).create();
	}
	
	/**
	 * Both DOWN and UNREACHABLE set gives "All faulty". Otherwise the result is the name of the
	 * first set slot's HostStatus, or "Unknown Filter" if none is set. For example, only slot 0
	 * set gives the name of HostStatus.values()[0]. The array needs at least four entries.
	 */
	protected String getFilterName(boolean[] filter) {
		String subTitle = "";
		if (filter[HostStatus.DOWN.ordinal()]
				&& filter[HostStatus.UNREACHABLE.ordinal()]) {
			subTitle = "All faulty";
		} else {
			// get name of filter
			subTitle = "Unknown Filter";
			for (int ctr = 0; ctr < 4; ctr++) {
				if (filter[ctr]) {
					subTitle = HostStatus.values()[ctr].name();
					break;
				}
			}
		}
		return subTitle;
	}
	
	/**
	 * True as soon as any of the four slots is set.
	 */
	protected boolean isFilterSet() {
		boolean result = false;
		for (int ctr = 0; ctr < 4; ctr++) {
			if (activeFilter[ctr]) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Either the filter icon or the subtitle opens the same filter dialog. Each is wired only if
	 * the layout has it.
	 */
	protected void enableFilterEvent() {
		View filterIcon = findViewById(R.id.imageFilter);
		View filterText = findViewById(R.id.subTitle);
		if (filterIcon != null) {
			filterIcon.setClickable(true);
			filterIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialog dlg = createFilterDialog();
					dlg.show();
				}
			});
		}
		if (filterText != null) {
			filterText.setClickable(true);
			filterText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialog dlg = createFilterDialog();
					dlg.show();
				}
			});
		}
	}

	/**
	 * Receives the list-changed broadcast registered in onResume.
	 */
	class NagUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("TiNag",
					"NagUpdateReceiver:onReceive() update message from service ["
							+ intent.getAction() + "]");
			if (intent.getAction().equals("es.renvara.android.tinaglight.HOSTLIST_CHANGED")) {
				// true keeps the filter the user chose while the list is rebuilt from the new
				// data.
				show(true);
			}
		}
	}
}
