/*
 * Lists the hosts and services of one account, taken from the DataHelper singleton, with an
 * optional status filter, and opens the host or service detail screen for a tapped row. show()
 * rebuilds the layout and adapter, then applies the filter held in the intent's "filter" extra. It
 * runs at creation and again on each SERVICELIST_CHANGED broadcast received between onResume and
 * onPause. The filter dialog writes its choice back into that extra, so later rebuilds keep it.
 * The options menu opens the configuration, help and log screens, broadcasts a list refresh
 * request, or opens the filter dialog.
 */
package es.renvara.android.tinaglight.view.service;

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

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.ServiceStatus;
import es.renvara.android.tinaglight.view.BaseActivity;
import es.renvara.android.tinaglight.view.config.ConfigurationActivity;
import es.renvara.android.tinaglight.view.help.HelpActivity;
import es.renvara.android.tinaglight.view.host.HostDetailActivity;
import es.renvara.android.tinaglight.view.log.NotificationLogActivity;

import java.util.ArrayList;

public class ServiceListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private DataHelper dataHelper;
	private NagUpdateReceiver updateReceiver;
	private ListView serviceListView;
	private ServiceListAdapter serviceListAdapter;
	private NagiosAccount account;
	/**
	 * One flag per ServiceStatus ordinal for the first five statuses; show() only sets flags, and
	 * the filter dialog clears them by replacing the array.
	 */
	private boolean[] activeFilter = new boolean[5];

	@Override
	protected int getActiveAccountIndex() {
		return this.account.getIndex();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.dataHelper = DataHelper.getInstance();

		// show() sets the content view, so it must run before the lookup of R.id.main for the ad.
		show();

		this.showAd((ViewGroup) this.findViewById(R.id.main));

	}

	protected void show() {
		int accountIndex = this.getIntent().getIntExtra("account", 0);
		this.account = DataHelper.getInstance().getAccount(accountIndex);

		// This replaces the layout and creates a new adapter, so the filter must be reapplied
		// below on every call.
		this.showServiceList();

		// the subtitle shows the service list unless a filter is selected
		String subTitle = this.getResources().getString(R.string.serviceList);

		// check, if we are calling here with a filter set
		int filterIndex = getIntent().getIntExtra("filter", -1);

		// The FAULTY ordinal sets both CRITICAL and WARN; any other value sets that ordinal's flag
		// directly, so dialog item 4 stored as 2 sets flag 2.
		if (filterIndex >= 0) { // selectFilter
			if (filterIndex == ServiceStatus.FAULTY.ordinal()) {
				activeFilter[ServiceStatus.CRITICAL.ordinal()] = true;
				activeFilter[ServiceStatus.WARN.ordinal()] = true;
				subTitle = "All faulty";
			} else {
				activeFilter[filterIndex] = true;
				subTitle = getFilterName(activeFilter);
			}
		}

		// The adapter is null when the account has no host list, and then no filter is applied.
		if (isFilterSet() && serviceListAdapter != null) {
			serviceListAdapter.setFilter(activeFilter);

			this.serviceListView.setAdapter(serviceListAdapter);
		}
		getTitleBar().showFilter();
		this.setTitleBar(this.account.getAccountname(), subTitle);
	}

	protected void showServiceList() {
		setContentView(R.layout.activity_servicelist);
		ArrayList<Host> hostList = DataHelper.getInstance()
				.getHostList(this.account);

		// Without a host list the layout stays without adapter, click handling or filter events.
		if (hostList != null) {
			this.serviceListView = (ListView) findViewById(R.id.serviceList);

			this.serviceListAdapter = new ServiceListAdapter(this);
			serviceListAdapter.setHostList(hostList);

			serviceListView.setAdapter(this.serviceListAdapter);
			serviceListView.setOnItemClickListener(this);

			// empty view shown when a filter matches nothing
			View emptyView = findViewById(R.id.emptyView);
			serviceListView.setEmptyView(emptyView);

			enableFilterEvent();
		}
	}

	protected void showPending() {
		setContentView(R.layout.activity_message);
		setViewValue(R.id.message, R.string.pending);
		((ProgressBar) this.findViewById(R.id.progressBar))
				.setVisibility(View.VISIBLE);
		((Button) this.findViewById(R.id.accountSetup)).setVisibility(View.GONE);

	}

	@Override
	protected void onPause() {
		// Unregisters the receiver created in onResume; a new receiver is registered on each
		// resume, so the two calls stay paired.
		this.unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter(
				"es.renvara.android.tinaglight.SERVICELIST_CHANGED");

		updateReceiver = new NagUpdateReceiver();
		this.registerReceiver(updateReceiver, filter);
		super.onResume();
	}

	class NagUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"es.renvara.android.tinaglight.SERVICELIST_CHANGED")) {
				ServiceListActivity.this.show();
			}
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter mixes Host and Service items; anything that is not a Host is cast to
		// Service.
		Object o = serviceListAdapter.getItem(position);

		if (o instanceof Host) {
			Intent myIntent = new Intent(this, HostDetailActivity.class);
			Host host = (Host) o;

			// the light version placeholder entry opens nothing
			if (host.getName().equals("-Light version Limit-"))
				return;

			myIntent.putExtra("account", account.getIndex());
			myIntent.putExtra("host", host.getIndex());
			startActivity(myIntent);
		} else {
			Intent myIntent = new Intent(this, ServiceDetailActivity.class);
			Service service = (Service) o;

			// the light version placeholder entry opens nothing
			if (service.getName().equals("-Light version Limit-"))
				return;

			// These are the three extras ServiceDetailActivity reads in onCreate to find the
			// service.
			myIntent.putExtra("account", account.getIndex());
			myIntent.putExtra("host", service.getHost().getIndex());
			myIntent.putExtra("service", service.getIndex());
			startActivity(myIntent);
		}
	}

	/**
	 * Menu ids run consecutively from Menu.FIRST and are matched in onOptionsItemSelected; the
	 * order of adding in onCreateOptionsMenu differs from the id order.
	 */
	private static final int MENU_CONFIG = Menu.FIRST;
	private static final int MENU_REFRESH = Menu.FIRST + 1;
	private static final int MENU_HELP = Menu.FIRST + 2;
	private static final int MENU_LOG = Menu.FIRST + 3;
	private static final int MENU_FILTER = Menu.FIRST + 4;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem m = menu.add(Menu.NONE, MENU_CONFIG, Menu.NONE, this.getString(R.string.config));
		m.setIcon(android.R.drawable.ic_menu_preferences);
		m.setShortcut('0', 'c');

		m = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, this.getString(R.string.refresh));
		m.setIcon(android.R.drawable.ic_menu_revert);
		m.setShortcut('1', 'r');

		m = menu.add(Menu.NONE, MENU_LOG, Menu.NONE, this.getString(R.string.log));
		m.setIcon(R.drawable.log);
		m.setShortcut('3', 'l');

		m = menu.add(Menu.NONE, MENU_HELP, Menu.NONE, this.getString(R.string.help));
		m.setIcon(android.R.drawable.ic_menu_help);
		m.setShortcut('2', 'h');

		m = menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, this.getString(R.string.filter));
		m.setIcon(R.drawable.menufilter);
		m.setShortcut('4', 'f');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case MENU_CONFIG:
			Intent myIntent = new Intent(this, ConfigurationActivity.class);
			startActivityForResult(myIntent, 0);
			break;
		case MENU_REFRESH:
			Intent refreshIntent = new Intent(
					"es.renvara.android.tinaglight.GET_LISTS");
			// Only the account index is sent; the list itself is rebuilt when a
			// SERVICELIST_CHANGED broadcast reaches NagUpdateReceiver.
			refreshIntent.putExtra("account", this.account.getIndex());
			this.sendBroadcast(refreshIntent);
			break;
		case MENU_HELP:
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivityForResult(helpIntent, 0);
			break;
		case MENU_LOG:
			Intent logIntent = new Intent(this, NotificationLogActivity.class);
			startActivityForResult(logIntent, 0);
			break;
		case MENU_FILTER:
			Dialog dlg = createFilterDialog();
			dlg.show();
			break;
		default:
			// Unknown item ids report the item as not handled.
			return false;
		}

		return true;
	}

	/**
	 * Dialog items: 0 clears the filter, 1 shows all faulty, and item n from 2 on filters on the
	 * status with ordinal n minus 2, so the array resource order must follow the ServiceStatus
	 * order. The faulty case sets CRITICAL and WARN.
	 */
	protected Dialog createFilterDialog() {
		return new AlertDialog.Builder(this).setTitle(R.string.filter)
				.setItems(getResources().getTextArray(R.array.filter_dialog_services),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.e("TiNag", "selected [" + which + "]");
								// The choice replaces the intent's filter, which show() applies
								// again whenever the list is rebuilt, also once it has loaded.
								activeFilter = new boolean[5];
								getIntent().putExtra("filter", which == 0 ? -1
										: which == 1 ? ServiceStatus.FAULTY.ordinal() : which - 2);
								// Before the list has loaded, only the intent extra is updated,
								// and show() applies it when the list arrives.
								if (serviceListAdapter == null)
									return;

								String subTitle = ServiceListActivity.this.getResources()
										.getString(R.string.serviceList);
								View filterIcon = findViewById(R.id.imageFilter);
								if (which == 0) { // show all
									serviceListAdapter.setFilter(null);
									if (filterIcon != null)
										filterIcon.setVisibility(View.GONE);
								} else if (which == 1) { // show all faulty
									boolean tmpFilter[] = new boolean[5];
									tmpFilter[ServiceStatus.CRITICAL.ordinal()] = true;
									tmpFilter[ServiceStatus.WARN.ordinal()] = true;

									serviceListAdapter.setFilter(tmpFilter);
									subTitle = "All faulty";

									if (filterIcon != null)
										filterIcon.setVisibility(View.VISIBLE);
								} else { // filter for X
									boolean tmpFilter[] = new boolean[5];
									// For example, item 3 sets flag 1, the status with ordinal 1.
									tmpFilter[which - 2] = true;

									serviceListAdapter.setFilter(tmpFilter);
									subTitle = getFilterName(tmpFilter);

									if (filterIcon != null)
										filterIcon.setVisibility(View.VISIBLE);
								}

								// The adapter is set again so the list redraws with the new
								// filter.
								ServiceListActivity.this.serviceListView.setAdapter(serviceListAdapter);
								ServiceListActivity.this.setTitleBar(account.getAccountname(),
										subTitle);
							}
						}).create();
	}

	/**
	 * Returns the status name of the first set flag, checked in ordinal order; when no flag is set
	 * it returns "Unknown Filter". The array must hold at least five entries.
	 */
	protected String getFilterName(boolean[] filters) {
		for (int ctr = 0; ctr < 5; ctr++) {
			if (filters[ctr]) {
				return ServiceStatus.values()[ctr].name();
			}
		}

		return "Unknown Filter";
	}

	/**
	 * True as soon as any of the five flags is set.
	 */
	protected boolean isFilterSet() {
		for (int ctr = 0; ctr < 5; ctr++) {
			if (activeFilter[ctr]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both the filter icon and the subtitle open the same filter dialog, and either may be missing
	 * from the layout; this runs after each setContentView because that creates new views.
	 */
	protected void enableFilterEvent() {
		View filterIcon = findViewById(R.id.imageFilter);
		View filterText = findViewById(R.id.subTitle);

		if (filterIcon != null) {
			filterIcon.setClickable(true);
			filterIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Dialog dlg = createFilterDialog();
					dlg.show();
				}
			});
		}

		if (filterText != null) {
			filterText.setClickable(true);
			filterText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Dialog dlg = createFilterDialog();
					dlg.show();
				}
			});
		}

	}
}
