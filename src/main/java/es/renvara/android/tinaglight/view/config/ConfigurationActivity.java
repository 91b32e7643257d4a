/*
 * Main settings screen: loads the static preferences from R.xml.prefs, fills the alarm sound list,
 * and shows one clickable entry per monitoring account under the "accounts" category. The account
 * count is stored under PREF_ACCOUNT_NUMBER. Each account's values use the PREF_* keys plus
 * "-index"; these keys are shared with AccountConfigurationActivity, which each entry opens with
 * its index as the "index" extra. Every preference change and every resume rebuilds the account
 * entries from DataHelper's account list. The same rebuild refreshes the off-time,
 * polling-interval and alarm-delay summaries, and an interval change also reschedules DataHelper's
 * next request. The menu adds an account, fires a test alarm or opens help.
 */
package es.renvara.android.tinaglight.view.config;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.TimePickerPreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.NagChecker;
import es.renvara.android.tinaglight.model.AccountStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.help.HelpActivity;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class ConfigurationActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final int MENU_ADD = Menu.FIRST + 0;
	private static final int MENU_TEST = Menu.FIRST + 1;
	private static final int MENU_ALARM = Menu.FIRST + 2;
	private static final int MENU_HELP = Menu.FIRST + 3;

	/**
	 * Number of accounts; valid account indices run from 0 to this value minus one.
	 */
	public static final String PREF_ACCOUNT_NUMBER = "account_number";
	public static final String PREF_HOSTNAME = "hostname";
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_USERNAME = "username";
	public static final String PREF_INTERVAL = "interval";
	public static final String PREF_ALARM_DELAY = "alarmDelay";
	public static final String PREF_WELCOME = "welcome";
	public static final String PREF_ACCOUNTNAME = "accountname";
	public static final String PREF_ISICINGA = "isicinga";

	private TimePickerPreference offtimeStartPref;
	private TimePickerPreference offtimeStopPref;
	private Preference intervalPref;
	private Preference delayPref;
	private SharedPreferences prefs;

	/**
	 * Maps an account index to its list entry; cleared whenever the entries are rebuilt.
	 */
	private Hashtable<Integer, Preference> accountScreenList;

	/**
	 * The index is final because the click listener captures it and passes it on as the "index"
	 * extra.
	 */
	protected void addAccountPreference(final int index) {
		PreferenceCategory accounts = (PreferenceCategory) getPreferenceScreen()
				.findPreference("accounts");

		Preference account = new Preference(this);
		accountScreenList.put(index, account);
		accounts.addPreference(account);
		NagiosAccount nagiosAccount = DataHelper.getInstance().getAccount(index);
		account.setTitle(nagiosAccount.getAccountname());
		// OK shows the ok text, UNKNOWN shows the not-configured text, and any other status shows
		// the string resource of the account's error.
		if (nagiosAccount.getStatus() == AccountStatus.OK) {
			account.setSummary(R.string.ok);
		} else if (nagiosAccount.getStatus() == AccountStatus.UNKNOWN) {
			account.setSummary(R.string.AccountErrorNotConfigured);
		} else {
			account.setSummary(nagiosAccount.getError().getStringId());
		}

		account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent accountConfiguration = new Intent(
						ConfigurationActivity.this,
						AccountConfigurationActivity.class);

				Log.d("TiNag", "EXTRA: " + index);

				// The extra name must match the "index" key that AccountConfigurationActivity
				// reads.
				accountConfiguration.putExtra("index", index);

				startActivity(accountConfiguration);
				return true;
			}
		});

	}

	protected void addNewAccount() {
		int numberOfAccounts = this.prefs.getInt(PREF_ACCOUNT_NUMBER, 0);
		// The new index equals the old count, which keeps indices contiguous; e.g. with 2 accounts
		// the new one gets index 2 and the count becomes 3.
		int index = numberOfAccounts;

		numberOfAccounts++;

		// adjust default values for new accounts

		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putInt(PREF_ACCOUNT_NUMBER, numberOfAccounts);
		edit.putString(PREF_ACCOUNTNAME + "-" + index, "new");

		NagiosAccount account = new NagiosAccount(true);
		account.setAccountname("new");
		// The account is added to DataHelper before addAccountPreference because that method looks
		// it up by the same index through getAccount.
		DataHelper.getInstance().addAccount(account);
		addAccountPreference(index);

		// Committing notifies the registered listener, so onSharedPreferenceChanged runs
		// updateOptions and rebuilds every entry, including the one just added.
		edit.commit();

	}

	/**
	 * Pads a stored time to HH:MM, e.g. "6:5": the colon is at position 1, so the result becomes
	 * "06:5"; its length is 4, so a 0 is inserted after the colon, giving "06:05". "23:00" comes
	 * back unchanged.
	 */
	protected String formatTime(String time) {

		if (time.indexOf(":") < 2) {
			time = "0" + time;
		}

		if (time.length() < 5) {
			time = time.substring(0, 3) + "0" + time.substring(3);
		}

		return time;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountScreenList = new Hashtable<Integer, Preference>();

		addPreferencesFromResource(R.xml.prefs);
		offtimeStartPref = (TimePickerPreference) getPreferenceScreen()
				.findPreference("offtimeStart");
		offtimeStopPref = (TimePickerPreference) getPreferenceScreen()
				.findPreference("offtimeStop");
		intervalPref = getPreferenceScreen().findPreference(PREF_INTERVAL);
		delayPref = getPreferenceScreen().findPreference(PREF_ALARM_DELAY);

		registerForContextMenu(getListView());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		ListPreference listPref = (ListPreference) getPreferenceScreen()
				.findPreference("alarmSound");
		RingtoneManager rtm = new RingtoneManager(this);

		Cursor c = rtm.getCursor();

		// device ringtones plus the built-in sounds
		CharSequence[] entries = new CharSequence[c.getCount() + 9];
		CharSequence[] entryValues = new CharSequence[c.getCount() + 9];

		// "hardcoded" ones
		entries[0] = "Alien Siren";
		entries[1] = "Annoying";
		entries[2] = "Drums";
		entries[3] = "Fire Pager";
		entries[4] = "Fire";
		entries[5] = "Intruder";
		entries[6] = "Police";
		entries[7] = "Siren";
		entries[8] = "War";

		entryValues[0] = "alien_siren";
		entryValues[1] = "annoying";
		entryValues[2] = "drum";
		entryValues[3] = "fire_pager";
		entryValues[4] = "fire";
		entryValues[5] = "intruder";
		entryValues[6] = "police";
		entryValues[7] = "siren";
		entryValues[8] = "war";

		// The cursor is moved to the first row before the loop, which reads the title and then
		// advances.
		c.moveToFirst();

		for (int ctr = 0; ctr < c.getCount(); ctr++) {
			entries[ctr + 9] = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			// Ringtones are identified by their cursor position as a string, e.g. "0", "1"; this
			// keeps them apart from the named values of the bundled sounds.
			entryValues[ctr + 9] = "" + ctr;
			c.moveToNext();

		}

		listPref.setEntries(entries);
		listPref.setEntryValues(entryValues);

		// Runs after prefs is assigned, because showAccounts reads the account count from it.
		showAccounts();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem itemAdd = menu.add(Menu.NONE, MENU_ADD, Menu.NONE,
				getString(R.string.addAccount));
		MenuItem itemTest = menu.add(Menu.NONE, MENU_TEST, Menu.NONE,
				getString(R.string.testConfig));
		MenuItem itemAlarm = menu.add(Menu.NONE, MENU_ALARM, Menu.NONE,
				getString(R.string.testAlarm));
		MenuItem itemHelp = menu.add(Menu.NONE, MENU_HELP, Menu.NONE,
				getString(R.string.help));

		itemAdd.setIcon(R.drawable.menutest);
		itemTest.setIcon(R.drawable.menutest);
		itemAlarm.setIcon(R.drawable.menualarm);
		itemHelp.setIcon(android.R.drawable.ic_menu_help);

		itemAdd.setShortcut('0', 'a');
		itemTest.setShortcut('1', 'c');
		itemAlarm.setShortcut('2', 'r');
		itemHelp.setShortcut('3', 'h');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case (MENU_ADD):
			Log.d("TiNag", "Add account");
			addNewAccount();
			return true;
		case (MENU_TEST):
			Log.d("TiNag", "Test configuration");
			return true;
		case (MENU_ALARM):
			Log.d("TiNag", "ALARM test");
			NagChecker.alarm(this, this.prefs, true);
			return true;
		case (MENU_HELP):
			Log.d("TiNag", "open help");

			Intent myIntent = new Intent(getListView().getContext(),
					HelpActivity.class);
			startActivityForResult(myIntent, 0);

			return true;

		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This local variable shadows the field but refers to the same default preferences.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		updateOptions();

		// reset a running alarm
		if (DataHelper.getInstance().isAlarm()) {
			DataHelper.getInstance().setAlarm(false, this);
		}

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d("TiNag", "ConfigurationActivity::onSharedPreference() Preference ["
				+ key + "] has been changed");
		updateOptions();

		if (key.equals(PREF_INTERVAL)) {

			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new Date());

			// The interval is in minutes, with "5" as the default; e.g. 15 schedules the next
			// request 15 minutes from now.
			int interval = Integer.valueOf(prefs.getString(PREF_INTERVAL, "5"));

			cal.add(GregorianCalendar.MINUTE, interval);
			DataHelper.getInstance().setNextRequest(cal.getTime());
		}
	}

	public void showAccounts() {

		int numberOfAccounts = this.prefs.getInt(PREF_ACCOUNT_NUMBER, 0);

		// convert the old style...
		if (numberOfAccounts == 0) {

			SharedPreferences.Editor edit = this.prefs.edit();
			edit.putInt(PREF_ACCOUNT_NUMBER, 1);
			edit.putString(PREF_ACCOUNTNAME + "-" + 0, "default");
			edit.putString(PREF_HOSTNAME + "-" + 0,
					prefs.getString(PREF_HOSTNAME, null));
			edit.putString(PREF_USERNAME + "-" + 0,
					prefs.getString(PREF_USERNAME, null));
			edit.putString(PREF_PASSWORD + "-" + 0,
					prefs.getString(PREF_PASSWORD, null));
			edit.commit();

			numberOfAccounts = 1;
			DataHelper.getInstance().buildAccountList(this.prefs);
		}

		for (int ctr = 0; ctr < numberOfAccounts; ctr++) {
			addAccountPreference(ctr);
		}
	}

	protected void updateOptions() {
		accountScreenList.clear();
		PreferenceCategory accounts = (PreferenceCategory) getPreferenceScreen()
				.findPreference("accounts");

		// Each removal shifts the rest down, so removing position 1 nr-1 times leaves only the
		// first child; e.g. nr=4 removes three entries.
		int nr = accounts.getPreferenceCount();

		// keep the first entry of the category, remove all account entries
		for (int ctr = 1; ctr < nr; ctr++) {
			Preference p = accounts.getPreference(1);
			accounts.removePreference(p);
		}

		// Entries follow DataHelper's list size rather than PREF_ACCOUNT_NUMBER.
		for (int ctr = 0; ctr < DataHelper.getInstance().getAccountList()
				.size(); ctr++) {
			addAccountPreference(ctr);
		}

		this.offtimeStartPref.setSummary(formatTime(prefs.getString(
				"offtimeStart", "23:00")));
		this.offtimeStopPref.setSummary(formatTime(prefs.getString(
				"offtimeStop", "06:00")));

		try {
			// A value of 0 means disabled and 60 means hourly. Above 60, whole hours are shown by
			// integer division, e.g. 90 gives "Every 1 hours" and 120 gives "Every 2 hours"; other
			// values are shown in minutes. A non-numeric value is logged and the summary is left
			// as it was.
			int i = Integer.parseInt(prefs.getString(PREF_INTERVAL, "5"));

			String summary = "Every " + i + " minutes";

			if (i == 0) {
				summary = "Polling disabled";
			} else if (i == 60) {
				summary = "Every hour";
			} else if (i >= 60) {
				summary = "Every " + (i / 60) + " hours";
			}
			intervalPref.setSummary(summary);

		} catch (Exception e) {
			Log.e("TiNag", "Exception:", e);
		}

		try {

			// A value of 0 means the alarm repeats continuously and 60 means hourly; any other
			// value, including ones above 60, is shown in minutes.
			int i = Integer.parseInt(prefs.getString(PREF_ALARM_DELAY, "0"));
			String summary = "Alarm every " + i + " minutes";

			if (i == 0) {
				summary = "alarm continuously";
			} else if (i == 60) {
				summary = "Every hour";
			}

			delayPref.setSummary(summary);

		} catch (Exception e) {
			Log.e("TiNag", "Exception:", e);
		}
	}
}
