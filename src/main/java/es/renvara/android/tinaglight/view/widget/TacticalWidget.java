package es.renvara.android.tinaglight.view.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.HostStatistics;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.ServiceStatitics;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;

/**
 * Provides a widget showing the nagios information for a single account. <br/>
 * <br/>
 * <b>Supported actions:</b> <br/>
 * ACTION_APPWIDGET_UPDATE
 * 
 */
public class TacticalWidget extends AppWidgetProvider {

	/**
	 * Is called when the first instance of the class is created. <br/>
	 * Used e.g. to do some init steps.
	 */
	@Override
	public void onEnabled(Context context) {
		Log.i("TiNag", "TacticalWidget::onEnabled");
	}

	/**
	 * Updates all instances of this widget. If no data has been loaded yet,
	 * a refresh broadcast is sent instead.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.i("TiNag", "TacticalWidget::onUpdate");

		// no data available yet
		if (DataHelper.getInstance().getDateTactical() == null) {
			Log.i("TiNag",
					"TacticalWidget::onUpdate() no data yet");
			Intent intent = new Intent("es.renvara.android.tinaglight.REFRESH");
			intent.putExtra("account", 0);
			// post broadcast
			context.sendBroadcast(intent);
		} else {

			AppWidgetManager appWM = AppWidgetManager.getInstance(context);

			final int n = appWidgetIds.length;
			for (int i = 0; i < n; i++) {
				int appWidgetId = appWidgetIds[i];
				RemoteViews remoteViews = externalUpdate(context, appWidgetId);

				// Push update for this widget to the home screen
				appWM.updateAppWidget(appWidgetId, remoteViews);
			}
		}
	}

	public static RemoteViews externalUpdate(Context context, int widgetID) {
		// A widget that was never configured reads account 0.
		int account = loadAccountPref(context, widgetID);
		return externalUpdate(context, widgetID, account);
	}

	public static RemoteViews externalUpdate(Context context, int widgetID,
			int account) {
		int layout = R.layout.widget_tactical_dark;

		// pick the layout for the selected theme
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Unknown theme values keep the dark layout; only "dark", "light", "green", "red" and
		// "blue" are matched.
		String theme = prefs.getString("theme", "dark");
		if (theme.equals("dark")) {
			layout = R.layout.widget_tactical_dark;
		} else if (theme.equals("light")) {
			layout = R.layout.widget_tactical_light;
		}
		if (theme.equals("green")) {
			layout = R.layout.widget_tactical_green;
		}
		if (theme.equals("red")) {
			layout = R.layout.widget_tactical_red;
		}
		if (theme.equals("blue")) {
			layout = R.layout.widget_tactical_blue;
		}

		RemoteViews rv = new RemoteViews("es.renvara.android.tinaglight", layout);

		// dont do anything if there is no account
		NagiosAccount acc = DataHelper.getInstance().getAccount(account);
		// With no account, or no host or service statistics for it, the layout is returned with no
		// counts and no click handler.
		if (acc != null) {
			// skip if no statistics are available for the account
			HostStatistics hostStats = DataHelper.getInstance()
					.getHostStatisticsList().get(acc.getAccountname());
			if (hostStats != null) {
				ServiceStatitics serviceStats = DataHelper.getInstance()
						.getServiceStatisticsList().get(acc.getAccountname());
				if (serviceStats != null) {

					// click listener
					final Intent i = new Intent(context,
							TacticalActivity.class);
					i.putExtra("account", account);
					// A unique action keeps PendingIntents for different widgets apart, since
					// extras alone do not make intents distinct; without it every widget would
					// open the same account.
					i.setAction("es.renvara-android.tinaglight" + System.currentTimeMillis());
					// Needed because the activity is started from outside any activity task.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// The time-based request code also gives each update its own PendingIntent,
					// and FLAG_UPDATE_CURRENT makes it carry the current account extra.
					final PendingIntent pendingIntent = PendingIntent
							.getActivity(context,
									(int) System.currentTimeMillis(),
									i,
									PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setOnClickPendingIntent(R.id.main, pendingIntent);

					rv.setTextViewText(R.id.accountName, acc.getAccountname());

					rv.setTextViewText(R.id.countUp, hostStats.getUp() + "");
					rv.setTextViewText(R.id.countDown, hostStats.getDown() + "");
					rv.setTextViewText(R.id.countUnreach,
							hostStats.getUnreachable() + "");

					rv.setTextViewText(R.id.countOk, serviceStats.getOk() + "");
					rv.setTextViewText(R.id.countWarn,
							serviceStats.getWarning() + "");
					rv.setTextViewText(R.id.countCritical,
							serviceStats.getCritical() + "");
				}
			}
		}

		return rv;
	}

	static void saveAccountPref(Context context, int appWidgetId, int account) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit();
		// The key holds the widget id, e.g. "TACWIDGET_ACCOUNT12" for widget 12, so each instance
		// keeps its own account.
		editor.putInt("TACWIDGET_ACCOUNT"
				+ appWidgetId, account);
		// commit writes synchronously, so the following externalUpdate in the configuration
		// activity reads the new value.
		editor.commit();
	}

	static int loadAccountPref(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getInt("TACWIDGET_ACCOUNT"
				+ appWidgetId, 0);
	}

}
