package es.renvara.android.tinaglight.view.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.NagiosAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user choose the account which the widget will show.
 * 
 */
public class TacticalConfigurationActivity extends Activity {
	private int mAppWidgetId;

	/**
	 * Called when the activity is first created. <br/>
	 * If the number of accounts is lower than 2, the widget is not configurable
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// If the intent has no extras, mAppWidgetId keeps its field default of 0 rather than
			// INVALID_APPWIDGET_ID.
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// No configuration if only one account available
		if (DataHelper.getInstance().getAccountList().size() >= 2) {
			// Show the GUI to select the favorite account of the widget
			setContentView(R.layout.activity_tactical_config);
			// The ViewBinder below writes the account name as plain text into each spinner row.
			Spinner sp = (Spinner) findViewById(R.id.accountSpinner);

			String[] from = new String[] { "account" };
			int[] to = new int[] { android.R.id.text1 };

			List<Map<String, String>> menuAccounts = new ArrayList<Map<String, String>>();
			for (NagiosAccount acc : DataHelper.getInstance().getAccountList()) {
				menuAccounts.add(createAccountItem(acc.getAccountname()));
			}

			SimpleAdapter adapter = new SimpleAdapter(this, menuAccounts,
					android.R.layout.simple_spinner_item, from, to);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					TextView tv = (TextView) view;
					tv.setText(textRepresentation);
					return true;
				}
			};
			adapter.setViewBinder(vb);

			sp.setAdapter(adapter);

			// If the user leaves without confirm/cancel
			// default result
			setResult(RESULT_CANCELED);
		} else {
			// With fewer than two accounts there is nothing to choose; the result is accepted at
			// once and no account pref is saved, so loadAccountPref falls back to account 0. The
			// first draw is done here as in onOk.
			AppWidgetManager.getInstance(this).updateAppWidget(mAppWidgetId,
					TacticalWidget.externalUpdate(this, mAppWidgetId));
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}

	/**
	 * Applies the selected account.
	 * 
	 * @param view
	 */
	public void onOk(View view) {
		// this will be called when ok is pressed
		Spinner sp = (Spinner) findViewById(R.id.accountSpinner);
		// The spinner position is stored as the account index; this relies on the spinner listing
		// accounts in the same order as getAccountList, which getAccount later indexes.
		TacticalWidget.saveAccountPref(
				TacticalConfigurationActivity.this,
				mAppWidgetId,
				sp.getSelectedItemPosition());

		// It is the responsibility of the configuration Activity to perform the
		// first update and store the account prefs
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(TacticalConfigurationActivity.this);

		// The host does not update a widget that has a configuration activity on its own, so the
		// first draw happens here, after the pref is saved.
		RemoteViews remoteViews = TacticalWidget.externalUpdate(
				TacticalConfigurationActivity.this,
				mAppWidgetId,
				sp.getSelectedItemPosition());
		appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Cancels current activity, closes it.
	 * 
	 * @param view
	 */
	public void onCancel(View view) {
		finish();
	}

	private Map<String, String> createAccountItem(String name) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("account", name);
		return item;
	}
}
