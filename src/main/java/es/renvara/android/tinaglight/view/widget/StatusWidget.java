package es.renvara.android.tinaglight.view.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;

/**
 * Provides a widget showing the overall status of the monitored services. <br/>
 * <br/>
 * <b>Supported actions:</b> <br/>
 * ACTION_APPWIDGET_UPDATE
 * 
 */
public class StatusWidget extends AppWidgetProvider {

	/**
	 * Is called when the first instance of the class is created. <br/>
	 * Used e.g. to do some init steps.
	 */
	@Override
	public void onEnabled(Context context) {
		Log.i("TiNag", "StatusWidget::onEnabled");
	}

	/**
	 * Updates all instances of this widget. If no data has been loaded yet,
	 * a refresh broadcast is sent instead.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// no data available yet
		if (DataHelper.getInstance().getDateTactical() == null) {
			Log.i("TiNag", "StatusWidget::onUpdate() no data yet");
			// Without data no widget is drawn; the refresh broadcast for account 0 is expected to
			// load data and update the widgets again.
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

	/**
	 * Builds the views for one widget from the global error and warning counts; widgetID is not
	 * used, so every instance shows the same state.
	 */
	public static RemoteViews externalUpdate(Context context, int widgetID) {
		int layout = R.layout.widget_status_ok;
		int crits = DataHelper.getInstance().getCountError();
		int warns = DataHelper.getInstance().getCountWarning();
		if (warns > 0) {
			layout = R.layout.widget_status_warn;
		}
		// Checked after warnings so errors win: with 2 warnings and 1 error the error layout is
		// chosen.
		if (crits > 0) {
			layout = R.layout.widget_status_error;
		}
		RemoteViews rv = new RemoteViews("es.renvara.android.tinaglight", layout);

		// click listener
		final Intent i = new Intent(context, TacticalActivity.class);
		// Request code 0 with no extras means every widget shares one PendingIntent, which just
		// opens the tactical view.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0, i, 0);
		rv.setOnClickPendingIntent(R.id.main, pendingIntent);

		return rv;
	}

}
