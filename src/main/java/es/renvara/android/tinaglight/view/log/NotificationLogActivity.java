/*
 * Shows the ULog entries in a ListView, newest first. Each row shows the date, source and text,
 * with the entry's colour as its background. The entries are copied once in onCreate, so entries
 * logged later appear only when the activity is created again. setTitleBar and setViewValue come
 * from BaseActivity.
 */
package es.renvara.android.tinaglight.view.log;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.model.LogEntry;
import es.renvara.android.tinaglight.view.BaseActivity;

import java.text.DateFormat;
import java.util.Collections;
import java.util.List;

/**
 * Shows the in-app log, newest entry first.
 */
public class NotificationLogActivity extends BaseActivity {

	/**
	 * Formats dates in the default locale's date-and-time style.
	 */
	private DateFormat df = DateFormat.getDateTimeInstance();

	/**
	 * The log belongs to no account, so the web-jump dialog uses the first one.
	 */
	@Override
	protected int getActiveAccountIndex() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificationlog);
		setTitleBar(getString(R.string.log), getString(R.string.eventLog));

		List<LogEntry> entries = ULog.getEntries();
		// getEntries returns a copy, so reversing it here leaves the log's own oldest-first order
		// unchanged.
		Collections.reverse(entries);
		ListView listView = (ListView) findViewById(R.id.notificationList);
		listView.setAdapter(new ArrayAdapter<LogEntry>(this, R.layout.list_item_notification, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every row is inflated anew.
				View v = getLayoutInflater().inflate(R.layout.list_item_notification, null);
				LogEntry entry = getItem(position);
				// Entries that are not errors give colour 0; setBackgroundResource(0) removes the
				// background.
				v.setBackgroundResource(entry.getColor());
				setViewValue(v, R.id.notificationDate, df.format(entry.getDate()));
				setViewValue(v, R.id.source, entry.getSource());
				setViewValue(v, R.id.service, entry.getAction());
				return v;
			}
		});
	}
}
