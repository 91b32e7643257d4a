/*
 * Runs as a sticky background service that starts a NagChecker, answers request broadcasts from
 * the app's screens and pushes results back out as change broadcasts limited to this package.
 * Incoming requests carry integer indices. The inner receiver resolves them through DataHelper
 * into account, host and service objects and passes them to NagChecker's static request methods,
 * with this service as the callback listener. When a service list arrives, every host and service
 * of the account is compared against six maps of known failing and acknowledged entities. The
 * changes it finds drive notification id 1 and the refresh of three widget kinds. The maps start
 * with keys read back from DataPersistManager, mapped to null until the first check fills them.
 */
package es.renvara.android.tinaglight.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.DataPersistManager;
import es.renvara.android.tinaglight.controller.NagChecker;
import es.renvara.android.tinaglight.controller.async.RequestingListener;
import es.renvara.android.tinaglight.controller.async.ThreadManager;
import es.renvara.android.tinaglight.controller.parser.nagios.ParsingProgressListener;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.HostStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.NagiosEntity;
import es.renvara.android.tinaglight.model.ServiceStatus;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;
import es.renvara.android.tinaglight.view.widget.StatusWidget;
import es.renvara.android.tinaglight.view.widget.TacticalWidget;
import es.renvara.android.tinaglight.view.widget.TrafficLightWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Acts as both the parsing listener and the requesting listener, so NagChecker results and request
 * start/stop events all come back into this instance.
 */
public class TiNagService extends Service implements ParsingProgressListener,
		RequestingListener {
	/**
	 * Received action; optional int extra "account" (default 0) picks the account, which gets a
	 * single requestAccount call.
	 */
	public static final String INTENT_REFRESH = "es.renvara.android.tinaglight.REFRESH";

	/**
	 * Received action; like INTENT_REFRESH but also asks for the account's host and service
	 * details.
	 */
	public static final String INTENT_REFRESH_ALL = "es.renvara.android.tinaglight.REFRESH_ALL";

	/**
	 * Received action; int extras "account" and "host" are indices resolved through DataHelper.
	 */
	public static final String INTENT_GET_HOST_DETAIL = "es.renvara.android.tinaglight.GET_HOST_DETAIL";

	/**
	 * Received action; int extras "account", "host" and "service", where "service" is a position
	 * in that host's service list.
	 */
	public static final String INTENT_GET_SERVICE_DETAIL = "es.renvara.android.tinaglight.GET_SERVICE_DETAIL";

	/**
	 * Received action; onReceive serves it with getLists, the same as INTENT_GET_SERVICELIST and
	 * INTENT_GET_LISTS.
	 */
	public static final String INTENT_GET_HOSTLIST = "es.renvara.android.tinaglight.GET_HOSTLIST";

	public static final String INTENT_GET_SERVICELIST = "es.renvara.android.tinaglight.GET_SERVICELIST";
	
	public static final String INTENT_GET_LISTS = "es.renvara.android.tinaglight.GET_LISTS";	

	/**
	 * Received action with "account" and "host" extras, passed on to NagChecker.requestHostExtra.
	 */
	public static final String INTENT_GET_HOST_EXTRA = "es.renvara.android.tinaglight.GET_HOST_EXTRA";
	
	/**
	 * Received action with "account", "host" and "service" extras, bounds-checked like the service
	 * detail request.
	 */
	public static final String INTENT_GET_SERVICE_EXTRA = "es.renvara.android.tinaglight.GET_SERVICE_EXTRA";	

	/**
	 * Sent by tacticalChanged with the "account" index; the widgets are refreshed right after it
	 * goes out.
	 */
	public static final String INTENT_TACTICAL_CHANGED = "es.renvara.android.tinaglight.TACTICAL_CHANGED";

	/**
	 * Sent with int extras "account" and "host", both taken from the objects' getIndex().
	 */
	public static final String INTENT_HOST_CHANGED = "es.renvara.android.tinaglight.HOST_CHANGED";
	
	/**
	 * Sent with int extras "account" and "service"; the host index is not included.
	 */
	public static final String INTENT_SERVICE_CHANGED = "es.renvara.android.tinaglight.SERVICE_CHANGED";

	/**
	 * Sent by sendAccountChanged with only the "account" index extra.
	 */
	public static final String INTENT_ACCOUNT_CHANGED = "es.renvara.android.tinaglight.ACCOUNT_CHANGED";

	public static final String INTENT_ACCOUNT_CONFIG_CHANGE = "es.renvara.android.tinaglight.ACCOUNT_CONFIG_CHANGE";

	public static final String INTENT_NEW_NOTIFICATION = "es.renvara.android.tinaglight.NEW_NOTIFICATION";

	/**
	 * Sent after host statistics are recalculated, with the "account" index.
	 */
	public static final String INTENT_HOSTLIST_CHANGED = "es.renvara.android.tinaglight.HOSTLIST_CHANGED";

	/**
	 * Sent after service statistics are recalculated and before change detection runs for that
	 * account.
	 */
	public static final String INTENT_SERVICELIST_CHANGED = "es.renvara.android.tinaglight.SERVICELIST_CHANGED";

	/**
	 * Sent when ThreadManager reports a request starting; carries no extras.
	 */
	public static final String INTENT_REQUEST_START = "es.renvara.android.tinaglight.REQUEST_START";

	public static final String INTENT_REQUEST_STOP = "es.renvara.android.tinaglight.REQUEST_STOP";

	/**
	 * Carries the message text in string extra "error".
	 */
	public static final String INTENT_ERROR = "es.renvara.android.tinaglight.ERROR";

	
	/**
	 * Sent with no extras whenever NagChecker reports that extra data changed.
	 */
	public static final String INTENT_EXTRA_CHANGED = "es.renvara.android.tinaglight.INTENT_EXTRA_CHANGED";
	/**
	 * Assigned in onCreate and handed to every NagChecker request made by the receiver.
	 */
	private SharedPreferences prefs;
	private NagChecker checker;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private NagRefreshReceiver receiver;

	/**
	 * Created on first use, these Vectors collect entities that went down, recovered or became
	 * acknowledged during a check pass; updateStatusNotification clears the down and recover lists
	 * after it uses them.
	 */
	private List<NagiosEntity> actionDown = null;
	private List<NagiosEntity> actionRecover = null;
	private List<NagiosEntity> actionAck = null;

	/**
	 * Keyed by host name: hostsCrit holds DOWN hosts, hostsWarn holds UNREACHABLE ones, and
	 * hostsAck holds DOWN hosts that are acknowledged or in downtime. A null value marks a key
	 * read from storage whose Host object has not been seen yet.
	 */
	private HashMap<String, Host> hostsWarn;
	private HashMap<String, Host> hostsCrit;
	private HashMap<String, Host> hostsAck;

	/**
	 * Same roles as the host maps, but keyed by Service.getKey() and holding CRITICAL, WARN and
	 * acknowledged CRITICAL services.
	 */
	private HashMap<String, es.renvara.android.tinaglight.model.Service> serviceWarn;
	private HashMap<String, es.renvara.android.tinaglight.model.Service> serviceCrit;
	private HashMap<String, es.renvara.android.tinaglight.model.Service> serviceAck;

	/**
	 * Seeds the failing maps from persisted keys: DOWN hosts go to hostsCrit, UNREACHABLE to
	 * hostsWarn, CRITICAL services to serviceCrit and WARN to serviceWarn. Because these keys
	 * already exist, an entity that is still failing is not reported as new on the first check,
	 * while one that has come back up is reported as a recovery. The acknowledged maps start
	 * empty.
	 */
	public TiNagService() {
		super();
		Log.i("TiNag", "TiNagService()");
		hostsWarn = new HashMap<String, Host>();
		hostsCrit = new HashMap<String, Host>();
		hostsAck = new HashMap<String, Host>();
		serviceWarn = new HashMap<String, es.renvara.android.tinaglight.model.Service>();
		serviceCrit = new HashMap<String, es.renvara.android.tinaglight.model.Service>();
		serviceAck = new HashMap<String, es.renvara.android.tinaglight.model.Service>();
		DataPersistManager dpm = DataHelper.getInstance().getPersistManager();
		Log.i("TiNag", "TiNagService() loading hosts");
		// A null result skips the loop, so nothing is preloaded for that status.
		ArrayList<String> keys = dpm.loadHosts(HostStatus.DOWN);
		if (keys != null) {
			for (String key : keys) {
				Log.i("TiNag", "added to ignore [down]: " + key);
				hostsCrit.put(key, null);
			}
		}
		keys = dpm.loadHosts(HostStatus.UNREACHABLE);
		if (keys != null) {
			for (String key : keys) {
				Log.i("TiNag", "added to ignore [unreach]: " + key);
				hostsWarn.put(key, null);
			}
		}

		Log.i("TiNag", "TiNagService() loading services");
		keys = dpm.loadServices(ServiceStatus.CRITICAL);
		if (keys != null) {
			for (String key : keys) {
				Log.i("TiNag", "added to ignore [crit]: " + key);
				serviceCrit.put(key, null);
			}
		}
		keys = dpm.loadServices(ServiceStatus.WARN);
		if (keys != null) {
			for (String key : keys) {
				Log.i("TiNag", "added to ignore [warn]: " + key);
				serviceWarn.put(key, null);
			}
		}
	}

	/**
	 * Returns null, so clients can only start this service and talk to it through broadcasts, not
	 * bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Registers for the nine request actions and loads the default preferences that later requests
	 * pass to NagChecker.
	 */
	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter(INTENT_REFRESH);
		filter.addAction(INTENT_REFRESH_ALL);
		filter.addAction(INTENT_GET_HOST_DETAIL);
		filter.addAction(INTENT_GET_SERVICE_DETAIL);
		filter.addAction(INTENT_GET_HOSTLIST);
		filter.addAction(INTENT_GET_SERVICELIST);
		filter.addAction(INTENT_GET_LISTS);
		filter.addAction(INTENT_GET_HOST_EXTRA);
		filter.addAction(INTENT_GET_SERVICE_EXTRA);
		receiver = new NagRefreshReceiver();
		registerReceiver(receiver, filter);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
	}

	/**
	 * Each call installs this service as ThreadManager's requesting listener and creates and
	 * starts a new NagChecker.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		ThreadManager.getInstance().setRequestingListener(this);
		checker = new NagChecker(this, this, PreferenceManager
				.getDefaultSharedPreferences(this));
		checker.start();
	}

	/**
	 * Overriding this without calling super means the framework does not route starts through
	 * onStart, so this copy of the setup is the one that runs. START_STICKY asks the system to
	 * recreate the service after it is killed, which starts a fresh NagChecker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ThreadManager.getInstance().setRequestingListener(this);
		checker = new NagChecker(this, this, PreferenceManager
				.getDefaultSharedPreferences(this));
		checker.start();
		
		return START_STICKY;
	}
	
	/**
	 * Turns request broadcasts into NagChecker calls. Each handler resolves indices through
	 * DataHelper and, if a lookup returns null, only logs and returns without telling the sender.
	 */
	class NagRefreshReceiver extends BroadcastReceiver {

		/**
		 * Needs both the account and the host lookups to succeed before requesting the host
		 * detail.
		 */
		protected void getHostDetail(int accountIndex, int hostIndex) {
			Log.d("TiNag", "NagRefreshReceiver::getHostDetail() account="
					+ accountIndex + " host=" + hostIndex);
			NagiosAccount account = DataHelper.getInstance().getAccount(
					accountIndex);
			if (account == null) {
				Log.d("TiNag", "NagRefreshReceiver::getHostDetail() account NULL");
				return;
			}
			Host host = DataHelper.getInstance().getHost(account, hostIndex);
			if (host == null) {
				Log.d("TiNag", "NagRefreshReceiver::getHostDetail() host NULL");
				return;
			}
			NagChecker.requestHostDetail(account, host, TiNagService.this, prefs);
		}

		
		/**
		 * Same lookup chain as getHostDetail, but requests the host's extra data.
		 */
		protected void getHostExtra(int accountIndex, int hostIndex) {
			Log.d("TiNag", "NagRefreshReceiver::getHostExtra() account="
					+ accountIndex + " host=" + hostIndex);
			NagiosAccount account = DataHelper.getInstance().getAccount(
					accountIndex);
			if (account == null) {
				Log.d("TiNag", "NagRefreshReceiver::getHostExtra() account NULL");
				return;
			}
			Host host = DataHelper.getInstance().getHost(account, hostIndex);
			if (host == null) {
				Log.d("TiNag", "NagRefreshReceiver::getHostExtra() host NULL");
				return;
			}
			NagChecker.requestHostExtra(account, host, TiNagService.this, prefs);
		}

		/**
		 * Resolves account, then host, then a position in the host's service list, and requests
		 * that service's extra data.
		 */
		protected void getServiceExtra(int accountIndex, int hostIndex, int serviceIndex) {
			Log.d("TiNag", "NagRefreshReceiver::getServiceExtra() account="
					+ accountIndex + " host=" + hostIndex + "service="+serviceIndex);
			NagiosAccount account = DataHelper.getInstance().getAccount(
					accountIndex);
			if (account == null) {
				Log.e("TiNag", "NagRefreshReceiver::getServiceExtra() account NULL");
				return;
			}
			
			Host host = DataHelper.getInstance().getHost(account, hostIndex);
			if(host == null) {
				Log.e("TiNag", "NagRefreshReceiver::getServiceExtra() host not found");
				return;
			}
			// Accepts indices from 0 to size minus 1; for a list of 3, indices 3 and -1 are
			// rejected, and so is any index when the list is null.
			if(host.getServiceList() == null || serviceIndex < 0 || serviceIndex >= host.getServiceList().size()) {
				Log.e("TiNag", "NagRefreshReceiver::getServiceExtra() service not found");
				return;
			}
			
			es.renvara.android.tinaglight.model.Service service = host.getServiceList().get(serviceIndex);
			
			NagChecker.requestServiceExtra(account, host, service, TiNagService.this, prefs);
		}
		
		/**
		 * Same checks as getServiceExtra, but ends in requestServiceDetail; the debug log omits
		 * the host index.
		 */
		protected void getServiceDetail(int accountIndex, int hostindex,int serviceIndex) {
			Log.d("TiNag", "NagRefreshReceiver::getServiceDetail() account="
					+ accountIndex + " service=" + serviceIndex);
			NagiosAccount account = DataHelper.getInstance().getAccount(
					accountIndex);
			if (account == null) {
				Log.e("TiNag", "NagRefreshReceiver::getServiceDetail() account not found");
				return;
			}
			Host host = DataHelper.getInstance().getHost(account, hostindex);
			if(host == null) {
				Log.e("TiNag", "NagRefreshReceiver::getServiceDetail() host not found");
				return;
			}
			
			if(host.getServiceList() == null || serviceIndex < 0 || serviceIndex >= host.getServiceList().size()) {
				Log.e("TiNag", "NagRefreshReceiver::getServiceDetail() service not found");
				return;
			}
			
			es.renvara.android.tinaglight.model.Service service = host.getServiceList().get(serviceIndex);
			
			NagChecker.requestServiceDetail(account, host, service, TiNagService.this, prefs);
		}

		/**
		 * Asks NagChecker for only the host list of the given account.
		 */
		public void getHostList(int accountIndex) {
			NagiosAccount account = DataHelper.getInstance().getAccount(accountIndex);
			if(account == null) {
				Log.e("TiNag", "NagRefreshReceiver::getServiceDetail() account not found");
				return;
			}
			
			NagChecker.requestHostList(account, TiNagService.this, prefs);
		}

		/**
		 * Asks NagChecker for only the service list of the given account.
		 */
		public void getServiceList(int accountIndex) {
			NagiosAccount account = DataHelper.getInstance().getAccount(accountIndex);
			if(account == null) {
				Log.e("TiNag", "NagRefreshReceiver::getServiceDetail() account not found");
				return;
			}
			
			NagChecker.requestServiceList(account, TiNagService.this, prefs);
		}
		
		/**
		 * requestAccountDetails is the call that INTENT_REFRESH_ALL also makes after
		 * requestAccount.
		 */
		public void getLists(int accountIndex) {
			NagiosAccount account = DataHelper.getInstance().getAccount(accountIndex);
			if(account == null) {
				Log.e("TiNag", "NagRefreshReceiver::getServiceDetail() account not found");
				return;
			}
			
			NagChecker.requestAccountDetails(account, TiNagService.this, prefs);
		}
		

		@Override
		public void onReceive(Context context, Intent intent) {
			if (INTENT_REFRESH.equals(intent.getAction())) {
				Log.d("TiNag",
						"NagRefreshReceiver::onReceive() Refresh message received");
				int accountIndex = intent.getIntExtra("account", 0);
				refresh(accountIndex);
			} else if (INTENT_REFRESH_ALL.equals(intent.getAction())) {
				Log
						.d("TiNag",
								"NagRefreshReceiver::onReceive() RefreshAll message received");
				int accountIndex = intent.getIntExtra("account", 0);
				refreshAll(accountIndex);

			} else if (INTENT_GET_HOST_DETAIL.equals(intent.getAction())) {
				Log
						.d("TiNag",
								"NagRefreshReceiver::onReceive() Get host detail message received");
				int accountIndex = intent.getIntExtra("account", 0);
				int hostIndex = intent.getIntExtra("host", 0);
				getHostDetail(accountIndex, hostIndex);
			} else if (INTENT_GET_SERVICE_DETAIL.equals(intent.getAction())) {
				Log.d("TiNag",
						"NagRefreshReceiver::onReceive() Get Service detail message received");
				int accountIndex = intent.getIntExtra("account", 0);
				int hostIndex = intent.getIntExtra("host", 0);
				int serviceIndex = intent.getIntExtra("service", 0);
				getServiceDetail(accountIndex, hostIndex, serviceIndex);
			} else if (INTENT_GET_HOSTLIST.equals(intent.getAction())) {
				Log.d("TiNag",
						"NagRefreshReceiver::onReceive() Get Host List message received");
				int accountIndex = intent.getIntExtra("account", 0);
				// The host-list action calls getLists here, not getHostList, so the sender gets
				// the full account details.
				getLists(accountIndex);
			} else if (INTENT_GET_SERVICELIST.equals(intent.getAction())) {
				Log.d("TiNag",
						"NagRefreshReceiver::onReceive() Get Service List message received");
				int accountIndex = intent.getIntExtra("account", 0);
				// The service-list action is also routed to getLists.
				getLists(accountIndex);
			}  else if (INTENT_GET_LISTS.equals(intent.getAction())) {
				int accountIndex = intent.getIntExtra("account", 0);
				getLists(accountIndex);
			} else if(INTENT_GET_HOST_EXTRA.equals(intent.getAction())) {
				int accountIndex = intent.getIntExtra("account", 0);
				int hostIndex = intent.getIntExtra("host", 0);
				getHostExtra(accountIndex, hostIndex);
			} else if(INTENT_GET_SERVICE_EXTRA.equals(intent.getAction())) {
				int accountIndex = intent.getIntExtra("account", 0);
				int hostIndex = intent.getIntExtra("host", 0);
				int serviceIndex = intent.getIntExtra("service", 0);
				getServiceExtra(accountIndex, hostIndex, serviceIndex);
			}
		}

		/**
		 * Requests only the account-level status, not the per-host and per-service details.
		 */
		protected void refresh(int accountIndex) {
			NagiosAccount account = DataHelper.getInstance().getAccount(
					accountIndex);
			if (account == null) {
				Log.e("TiNag",
						"TiNagService::refresh() account with index ["
								+ accountIndex + "] not found");
				return;
			}
			NagChecker.requestAccount(account, TiNagService.this, prefs);
		}

		/**
		 * Sends the account request first, then the detail request, with the same listener and
		 * preferences.
		 */
		protected void refreshAll(int accountIndex) {
			NagiosAccount account = DataHelper.getInstance().getAccount(
					accountIndex);
			if (account == null) {
				Log.e("TiNag",
						"TiNagService::refreshAll() account with index ["
								+ accountIndex + "] not found");
				return;
			}

			NagChecker.requestAccount(account, TiNagService.this, prefs);
			NagChecker.requestAccountDetails(account, TiNagService.this, prefs);
		}
	}

	/**
	 * Progress callbacks from the parser are accepted and ignored.
	 */
	public void progress(int current, int total) {
	}

	/**
	 * setPackage keeps the broadcast inside this app, so only its own receivers get it.
	 */
	protected void sendAccountChanged(NagiosAccount account) {
		Log.d("TiNag",
				"TiNagService::sendAccountChanged() BC-> AccountChanged");
		Intent intent = new Intent(INTENT_ACCOUNT_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra("account", account.getIndex());
		sendBroadcast(intent);
	}

	protected void sendHostChanged(NagiosAccount account, Host host) {
		Log.d("TiNag", "TiNagService::sendHostChanged() BC-> HostChanged");
		Intent intent = new Intent(INTENT_HOST_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra("account", account.getIndex());
		intent.putExtra("host", host.getIndex());
		sendBroadcast(intent);
	}
	
	/**
	 * Carries no account or entity, so receivers must reload whatever extra data they show.
	 */
	protected void sendExtraChanged() {
		Log.d("TiNag", "TiNagService::sendExtraChanged() BC-> ExtraChanged");
		Intent intent = new Intent(INTENT_EXTRA_CHANGED);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	

	
	protected void sendServiceChanged(NagiosAccount account, es.renvara.android.tinaglight.model.Service service) {
		Log.d("TiNag", "TiNagService::sendServiceChanged() BC-> ServiceChanged");
		Intent intent = new Intent(INTENT_SERVICE_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra("account", account.getIndex());
		intent.putExtra("service", service.getIndex());
		sendBroadcast(intent);
	}

	/**
	 * Logs the message and then broadcasts it to this package under INTENT_ERROR.
	 */
	protected void sendErrorMessage(String message) {
		Log.d("TiNag", "TiNagService::sendErrorMessage() BC-> error ["
				+ message + "]");
		Intent intent = new Intent(INTENT_ERROR);
		intent.setPackage(getPackageName());
		intent.putExtra("error", message);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts first and then refreshes the widgets, so the home screen follows every tactical
	 * update.
	 */
	public void tacticalChanged(NagiosAccount account) {
		Log.d("TiNag", "TiNagService::tacticalChanged() BC-> TACTICAL_CHANGED ["
				+ account.getIndex() + "]");
		Intent intent = new Intent(INTENT_TACTICAL_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra("account", account.getIndex());
		sendBroadcast(intent);

		updateWidgets();
	}

	/**
	 * Rebuilds status, traffic-light and tactical widgets in turn. For each installed instance it
	 * calls the provider's static externalUpdate and pushes the result; if a kind has no
	 * instances, its id array is empty and its loop does nothing.
	 */
	protected void updateWidgets() {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		ComponentName widgetComponent = new ComponentName(this,
				StatusWidget.class);

		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		// For each widget, build its RemoteViews and hand them to the
		// AppWidgetManager
		for (final int widgetId : widgetIds) {
			RemoteViews updateViews = StatusWidget.externalUpdate(this, widgetId);

			widgetManager.updateAppWidget(widgetId, updateViews);
		}

		// Also update traffic light widget
		widgetComponent = new ComponentName(this, TrafficLightWidget.class);

		widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		for (final int widgetId : widgetIds) {
			RemoteViews updateViews = TrafficLightWidget.externalUpdate(this,
					widgetId);

			widgetManager.updateAppWidget(widgetId, updateViews);
		}

		// And finally update tactical widget
		widgetComponent = new ComponentName(this, TacticalWidget.class);

		widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		for (final int widgetId : widgetIds) {
			RemoteViews updateViews = TacticalWidget.externalUpdate(this,
					widgetId);

			widgetManager.updateAppWidget(widgetId, updateViews);
		}

	}

	/**
	 * Statistics are recalculated before the broadcast, so receivers read updated counts.
	 */
	public void hostListChanged(NagiosAccount account) {
		DataHelper.getInstance().recalcHostStats(account);
		Log.d("TiNag",
				"TiNagService::hostListChanged() BC-> HOSTLIST_CHANGED for account ["
						+ account.getAccountname() + "]");
		Intent intent = new Intent(INTENT_HOSTLIST_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra("account", account.getIndex());
		sendBroadcast(intent);
	}

	/**
	 * Change detection and the notification update run only from here, after the service list
	 * arrives, not after a host list update.
	 */
	public void serviceListChanged(NagiosAccount account) {
		DataHelper.getInstance().recalcServiceStats(account);
		Log.d("TiNag",
				"TiNagService::serviceListChanged() BC-> SERVICELIST_CHANGED for account ["
						+ account.getAccountname() + "]");
		Intent intent = new Intent(INTENT_SERVICELIST_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra("account", account.getIndex());
		sendBroadcast(intent);

		checkForChanges(account);
	}

	/**
	 * Forwards parser results straight to the matching broadcast.
	 */
	public void hostDetailChanged(NagiosAccount account, Host host) {
		sendHostChanged(account, host);
	}

	public void serviceDetailChanged(NagiosAccount account, es.renvara.android.tinaglight.model.Service service) {
		sendServiceChanged(account, service);
	}

	/**
	 * Checks each host and then each of its services. The notification is refreshed only when
	 * DataHelper has a host list for the account; otherwise the whole pass is skipped.
	 */
	protected void checkForChanges(NagiosAccount account) {
		Log.d("TiNag", "TiNagService::checkForChanges()");
		if (DataHelper.getInstance().getHostList(account) != null) {
			for (Host host : DataHelper.getInstance().getHostList(account)) {
				checkForChange(account, host);
				if (host.getServiceList() != null)
					for (es.renvara.android.tinaglight.model.Service service : host.getServiceList())
						checkForChange(account, service, host);
			}
			updateStatusNotification();
		}
	}

	/**
	 * Compares one host against the name-keyed maps and records transitions in the action lists.
	 * For example, a host "db" stored as DOWN starts as db to null in hostsCrit. If it is still
	 * DOWN and not acknowledged, the map value is filled but no new down event or alarm follows.
	 * If it is UP, it leaves both maps and goes to actionRecover.
	 */
	protected void checkForChange(NagiosAccount account, Host host) {
		// entries read back at start have no host yet: the status text needs its name
		if (hostsCrit.containsKey(host.getName()))
			hostsCrit.put(host.getName(), host);
		if (hostsWarn.containsKey(host.getName()))
			hostsWarn.put(host.getName(), host);

		// check for recovery
		if (host.getStatus() == HostStatus.UP
				&& (hostsCrit.containsKey(host.getName()) || hostsWarn
						.containsKey(host.getName()))) {
			hostsCrit.remove(host.getName());
			hostsWarn.remove(host.getName());
			// add to recover list
			if (actionRecover == null)
				actionRecover = new Vector<NagiosEntity>();
			actionRecover.add(host);
		}

		// check for down
		if (host.getStatus() == HostStatus.DOWN) {
			// An acknowledged or in-downtime DOWN host is recorded in actionAck once per name and
			// taken out of hostsCrit, so it stops counting toward the failure totals.
			if (host.isAcknowledged() || host.isInDowntime()) {
				if (!hostsAck.containsKey(host.getName())) {
					hostsAck.put(host.getName(), host);
					if (actionAck == null)
						actionAck = new Vector<NagiosEntity>();
					actionAck.add(host);
				}
				if (hostsCrit.containsKey(host.getName()))
					hostsCrit.remove(host.getName());

			} else {
				// Only a first sighting of an unacknowledged DOWN host adds a down event and
				// raises the alarm; later passes find the name already present.
				if (!hostsCrit.containsKey(host.getName())) {
					hostsCrit.put(host.getName(), host);
					if (actionDown == null)
						actionDown = new Vector<NagiosEntity>();
					actionDown.add(host);
					Log.i("TiNag", "host " + host.getName() + " is now crit");
					DataHelper.getInstance().setAlarm(true, this);
				}
			}
		}

		// An UNREACHABLE host is recorded in hostsWarn even when acknowledged or in downtime, but
		// only an unacknowledged one adds a down event and raises the alarm.
		if (host.getStatus() == HostStatus.UNREACHABLE
				&& !hostsWarn.containsKey(host.getName())) {
			hostsWarn.put(host.getName(), host);
			if (actionDown == null)
				actionDown = new Vector<NagiosEntity>();
			if (!host.isAcknowledged() && !host.isInDowntime()) {
				actionDown.add(host);
				Log.i("TiNag", "host " + host.getName() + " is now unreach");
				DataHelper.getInstance().setAlarm(true, this);
			}
		}
	}

	/**
	 * Same transitions as the host version, keyed by Service.getKey(). An acknowledgment or
	 * downtime on the owning host counts the same as one on the service.
	 */
	protected void checkForChange(NagiosAccount account, es.renvara.android.tinaglight.model.Service service,
			Host host) {
		if (serviceCrit.containsKey(service.getKey()))
			serviceCrit.put(service.getKey(), service);
		if (serviceWarn.containsKey(service.getKey()))
			serviceWarn.put(service.getKey(), service);

		// check for recovery
		if (service.getStatus() == ServiceStatus.OK
				&& (serviceCrit.containsKey(service.getKey()) || serviceWarn
						.containsKey(service.getKey()))) {
			// remove from list
			serviceWarn.remove(service.getKey());
			serviceCrit.remove(service.getKey());
			// add to recover list
			if (actionRecover == null)
				actionRecover = new Vector<NagiosEntity>();
			actionRecover.add(service);
		}

		// A CRITICAL service under acknowledgment or downtime moves from serviceCrit to
		// serviceAck, and actionAck records it once per key.
		if (service.getStatus() == ServiceStatus.CRITICAL) {
			if (service.isAcknowledged() || host.isAcknowledged()
					|| service.isInDowntime() || host.isInDowntime()) {
				if (!serviceAck.containsKey(service.getKey())) {
					serviceAck.put(service.getKey(), service);
					if (actionAck == null)
						actionAck = new Vector<NagiosEntity>();
					actionAck.add(service);
				}
				if (serviceCrit.containsKey(service.getKey())) {
					serviceCrit.remove(service.getKey());
				}
			} else {
				Log.i("TiNag", "critical service [" + service.getKey() + "]");
				// A new unacknowledged critical key adds a down event and raises the alarm once; a
				// repeat sighting only logs.
				if (!serviceCrit.containsKey(service.getKey())) {
					serviceCrit.put(service.getKey(), service);
					// add to down list
					if (actionDown == null)
						actionDown = new Vector<NagiosEntity>();
					actionDown.add(service);
					Log.i("TiNag", "service " + service.getName() + " is now crit");
					DataHelper.getInstance().setAlarm(true, this);
				}
			}
		}
		// Like unreachable hosts, a WARN service enters serviceWarn whatever its acknowledgment,
		// but only an unacknowledged one adds a down event and raises the alarm.
		if (service.getStatus() == ServiceStatus.WARN
				&& !serviceWarn.containsKey(service.getKey())) {
			serviceWarn.put(service.getKey(), service);
			// add to down list
			if (actionDown == null)
				actionDown = new Vector<NagiosEntity>();
			if (!service.isAcknowledged() && !host.isAcknowledged()
					&& !service.isInDowntime() && !host.isInDowntime()) {
				actionDown.add(service);
				Log.i("TiNag", "service " + service.getName() + " is now warn");
				DataHelper.getInstance().setAlarm(true, this);
			} else {
				Log.i("TiNag", "service " + service.getName()
						+ " is now warn but ACKED");
			}
		}
	}

	/**
	 * Widgets are refreshed before the text is built, so they update even when text building
	 * fails. A failure returns without notifying and without clearing the action lists, so their
	 * entries carry into the next pass.
	 */
	protected void updateStatusNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.iconfail;
		long when = System.currentTimeMillis();

		Context context = getApplicationContext();
		CharSequence contentTitle = "TiNag";
		CharSequence contentText;
		CharSequence tickerText;

		updateWidgets();

		try {
			contentText = createStatusText();
			tickerText = createTickerText();
		} catch (Exception e) {
			Log.e("TiNag","Exception", e);
			return;
		}

		// use the OK icon when nothing is failing
		int size = hostsWarn.size() + hostsCrit.size() + serviceWarn.size()
				+ serviceCrit.size();
		// With nothing failing the alarm is cleared. If preference "notifyOK" (default true) is
		// false, notification 1 is cancelled instead of showing an all-OK message.
		if (size == 0) {

			DataHelper.getInstance().setAlarm(false, this);
			// get preference
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean notifyOk = pref.getBoolean("notifyOK", true);
			if(!notifyOk) {
				notificationManager.cancel(1);
				if (actionDown != null)
					actionDown.clear();
				if (actionRecover != null)
					actionRecover.clear();
				return;
			}
			
			icon = R.drawable.icon;
		}

		Log.d("TiNag", "Creation notification");

		// Tapping the notification opens TacticalActivity.
		Intent notificationIntent = new Intent(this, TacticalActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// the next two lines initialize the Notification, using the
        // configurations above
        Notification notification = new Notification(icon, tickerText, when);
        // Uses the status summary as the body and the newest down event as the ticker.
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // Always uses id 1, so each call replaces the previous notification instead of stacking.
        notificationManager.notify(1, notification);

		// Clearing the lists after posting means the next ticker reports only events from the next
		// pass.
		if (actionDown != null)
			actionDown.clear();
		if (actionRecover != null)
			actionRecover.clear();

	}

	/**
	 * One down event names the entity, such as "Host 'web' went down"; three give "3 hosts or
	 * services went down"; a null or empty list gives an empty ticker. Any entity that is not a
	 * Host is cast to Service.
	 */
	protected String createTickerText() {
		String text = "";
		if (actionDown != null && actionDown.size() > 0) {
			if (actionDown.size() == 1) {
				NagiosEntity entity = actionDown.get(0);
				if (entity instanceof Host) {
					Host host = (Host) entity;
					text = "Host '" + host.getName() + "' went down";
				} else {
					es.renvara.android.tinaglight.model.Service service = (es.renvara.android.tinaglight.model.Service) entity;
					text = "Service '" + service.getName() + "' went down";
				}

			} else
				text = actionDown.size() + " hosts or services went down";
		}

		return text;
	}

	/**
	 * Builds a comma-joined summary in a fixed order: unreachable hosts, down hosts, warning
	 * services, critical services. If exactly one entity is failing and its object is known, only
	 * its name and state are returned. For example, 2 down hosts plus one known warning service
	 * "disk" give "2 hosts DOWN, disk WARNING". An entry still null from storage falls back to a
	 * count, such as "1 hosts DOWN".
	 */
	protected synchronized String createStatusText() {

		String text = "";

		int size = hostsWarn.size() + hostsCrit.size() + serviceWarn.size()
				+ serviceCrit.size();
		if (size == 0) {
			text = "All hosts and services are OK";
		} else {
			if (hostsWarn.size() > 0) {
				if (text.length() > 0)
					text += ", ";
				if (size == 1 && hostsWarn.values().iterator().next() != null)
					return hostsWarn.values().iterator().next().getName()
							+ " UNREACHABLE";

				else if (hostsWarn.size() == 1 && hostsWarn.values().iterator().next() != null)
					text += hostsWarn.values().iterator().next().getName()
							+ " UNREACHABLE";
				else
					text += hostsWarn.size() + " hosts UNREACHABLE";
			}

			if (hostsCrit.size() > 0) {
				if (text.length() > 0)
					text += ", ";
				if (size == 1 && hostsCrit.values().iterator().next() != null)
					return hostsCrit.values().iterator().next().getName()
							+ " DOWN";
				else if (hostsCrit.size() == 1 && hostsCrit.values().iterator().next() != null)
					text += hostsCrit.values().iterator().next().getName()
							+ " DOWN";
				else
					text += hostsCrit.size() + " hosts DOWN";
			}

			if (serviceWarn.size() > 0) {
				if (text.length() > 0)
					text += ", ";
				// A lone warning with no Service object yet returns "1 WARNING", since there is no
				// name to show.
				if (size == 1) {
					es.renvara.android.tinaglight.model.Service s = serviceWarn.values().iterator().next();
					if (s != null)
						return s.getName() + " WARNING";
					else
						return "1 WARNING";
				}

				else if (serviceWarn.size() == 1 && serviceWarn.values().iterator().next() != null)
					text += serviceWarn.values().iterator().next().getName()
							+ " WARNING";
				else
					text += serviceWarn.size() + " services WARNING";
			}

			if (serviceCrit.size() > 0) {
				if (text.length() > 0)
					text += ", ";

				// When the critical service is the only failure, text is still empty, so appending
				// here gives the same result as returning the name directly.
				if (size == 1 && serviceCrit.values().iterator().next() != null)
					text += serviceCrit.values().iterator().next().getName()
							+ " CRITICAL";
				else if (serviceCrit.size() == 1 && serviceCrit.values().iterator().next() != null)
					text += serviceCrit.values().iterator().next().getName()
							+ " CRITICAL";
				else
					text += serviceCrit.size() + " services CRITICAL";
			}
		}
		return text;
	}

	/**
	 * Only signals that a request started; the account is not put in the intent.
	 */
	public void onRequestingStart(final NagiosAccount account) {
		Intent intent = new Intent(INTENT_REQUEST_START);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * The matching stop signal; it also carries no account.
	 */
	public void onRequestingStop(NagiosAccount account) {
		Intent intent = new Intent(INTENT_REQUEST_STOP);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Turns NagChecker and ThreadManager errors into an INTENT_ERROR broadcast.
	 */
	public void onError(final String error) {
		sendErrorMessage(error);
	}

	/**
	 * Parser errors are shown as a long toast on the application context rather than broadcast.
	 */
	public void parsingError(String error) {
		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Forwards to sendExtraChanged, which broadcasts INTENT_EXTRA_CHANGED without any extras.
	 */
	public void extraChanged() {
		sendExtraChanged();	
	}

}
