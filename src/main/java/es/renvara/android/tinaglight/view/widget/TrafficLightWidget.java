/*
 * Renders a traffic-light widget whose layout follows the error and warning counts held by the
 * DataHelper singleton. If no tactical data has been loaded yet, onUpdate only sends a refresh
 * broadcast and draws nothing. Otherwise it builds each widget's views with the static
 * externalUpdate and pushes them. Other code can also call externalUpdate to redraw a widget.
 */
package es.renvara.android.tinaglight.view.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;

/**
 * Provides a widget for a traffic light.<br/>
 * <br/>
 * <b>Supported actions:</b> <br/>
 * ACTION_APPWIDGET_UPDATE
 * 
 */
public class TrafficLightWidget extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		// nothing to be done when widget is active for the first time
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// no data available yet?
		if (DataHelper.getInstance().getDateTactical() == null) {

			// Asks for data for account 0; widgets keep their previous views until a later update
			// runs after the load.
			Intent intent = new Intent("es.renvara.android.tinaglight.REFRESH");
			intent.putExtra("account", 0);
			// post broadcast
			context.sendBroadcast(intent);
		} else {

			AppWidgetManager appWM = AppWidgetManager.getInstance(context);

			final int n = appWidgetIds.length;
			for (int i = 0; i < n; i++) {
				final int appWidgetId = appWidgetIds[i];
				RemoteViews remoteViews = externalUpdate(context, appWidgetId);

				// Push update for current widget to the home screen
				appWM.updateAppWidget(appWidgetId, remoteViews);
			}
		}
	}

	public static RemoteViews externalUpdate(Context context, int widgetID) {

		final int countCritical = DataHelper.getInstance().getCountError();
		final int countWarning = DataHelper.getInstance().getCountWarning();
		RemoteViews rv;
		// Critical takes priority over warning: 2 criticals and 5 warnings pick
		// widget_traffic_crit, 0 and 5 pick widget_traffic_warn, and 0 and 0 pick the plain light.
		if (countCritical > 0) {
			rv = new RemoteViews("es.renvara.android.tinaglight",
					R.layout.widget_traffic_crit);
		} else if (countWarning > 0) {
			rv = new RemoteViews("es.renvara.android.tinaglight",
					R.layout.widget_traffic_warn);
		} else {
			rv = new RemoteViews("es.renvara.android.tinaglight", R.layout.widget_traffic);
		}

		// click listener
		final Intent i = new Intent(context, TacticalActivity.class);
		// Request code 0 and no flags, so the tap opens TacticalActivity without an account extra.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0, i, 0);
		rv.setOnClickPendingIntent(R.id.main, pendingIntent);

		return rv;
	}
}
