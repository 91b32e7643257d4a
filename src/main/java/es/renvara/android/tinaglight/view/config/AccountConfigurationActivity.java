/*
 * Builds and edits the settings of one monitoring account, whose position arrives as the "index"
 * intent extra. Each field is stored in the default SharedPreferences under a base key from
 * ConfigurationActivity plus "-" and the index. onCreate creates the preference widgets first and
 * then fills their summaries from stored values. While the activity is resumed, every preference
 * change refreshes those summaries, copies the preferences into the DataHelper account at that
 * index and marks the screen as changed. onPause stops listening and, if anything changed,
 * broadcasts a REFRESH_ALL intent carrying the account index.
 */
package es.renvara.android.tinaglight.view.config;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.help.HelpActivity;

public class AccountConfigurationActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final int MENU_DELETE = Menu.FIRST + 0;
	private static final int MENU_HELP = Menu.FIRST + 1;
	private SharedPreferences prefs;
	/**
	 * Set by any preference change while resumed and cleared in onPause after the broadcast, so
	 * one batch of edits causes one refresh broadcast.
	 */
	private boolean hasBeenChanged = false;
	/**
	 * Account position read from the intent in onCreate; used for the refresh broadcast and for
	 * deletion.
	 */
	private int index;

	protected void createAccountScreen(PreferenceScreen screen, int index) {
		Log.d("TiNag", "create account screen index [" + index + "]");

		EditTextPreference accountnamePref = new EditTextPreference(this);
		// Keys must match those read in fillAccountScreen and written by ConfigurationActivity,
		// e.g. index 2 gives "accountname-2".
		accountnamePref.setKey(ConfigurationActivity.PREF_ACCOUNTNAME + "-"
				+ index);
		accountnamePref.setTitle(R.string.titleAccountName);
		screen.addPreference(accountnamePref);

		EditTextPreference hostnamePref = new EditTextPreference(this);
		hostnamePref.setKey(ConfigurationActivity.PREF_HOSTNAME + "-" + index);
		hostnamePref.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		hostnamePref.setDefaultValue("http://");
		hostnamePref.setTitle(R.string.titleHostName);
		screen.addPreference(hostnamePref);

		EditTextPreference usernamePref = new EditTextPreference(this);
		usernamePref.setKey(ConfigurationActivity.PREF_USERNAME + "-" + index);
		usernamePref.setTitle(R.string.titleUserName);
		screen.addPreference(usernamePref);

		EditTextPreference passwordPref = new EditTextPreference(this);
		passwordPref.setKey(ConfigurationActivity.PREF_PASSWORD + "-" + index);
		passwordPref.getEditText().setTransformationMethod(
				new PasswordTransformationMethod());
		passwordPref.setTitle(R.string.titlePassword);
		passwordPref.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		screen.addPreference(passwordPref);

		CheckBoxPreference icingaPref = new CheckBoxPreference(this);
		icingaPref.setKey(ConfigurationActivity.PREF_ISICINGA + "-" + index);
		icingaPref.setTitle(R.string.titleIcinga);
		icingaPref.setChecked(false);
		screen.addPreference(icingaPref);
	}

	protected void fillAccountScreen(PreferenceScreen screen, int index) {
		EditTextPreference accountnamePref = (EditTextPreference) screen
				.findPreference(ConfigurationActivity.PREF_ACCOUNTNAME + "-"
						+ index);
		EditTextPreference hostnamePref = (EditTextPreference) screen
				.findPreference(ConfigurationActivity.PREF_HOSTNAME + "-"
						+ index);
		EditTextPreference usernamePref = (EditTextPreference) screen
				.findPreference(ConfigurationActivity.PREF_USERNAME + "-"
						+ index);
		EditTextPreference passwordPref = (EditTextPreference) screen
				.findPreference(ConfigurationActivity.PREF_PASSWORD + "-"
						+ index);

		String accountname = prefs.getString(
				ConfigurationActivity.PREF_ACCOUNTNAME + "-" + index, null);
		String hostname = prefs.getString(ConfigurationActivity.PREF_HOSTNAME
				+ "-" + index, null);
		String username = prefs.getString(ConfigurationActivity.PREF_USERNAME
				+ "-" + index, null);
		String password = prefs.getString(ConfigurationActivity.PREF_PASSWORD
				+ "-" + index, null);

		// The sub-screen title follows the stored account name and is null when none is stored.
		screen.setTitle(accountname);
		setSummaryIfSet(accountnamePref, accountname);
		setSummaryIfSet(hostnamePref, hostname);
		setSummaryIfSet(usernamePref, username);
		// A fixed mask is shown instead of the stored password, while an empty or missing password
		// still shows the not-set text.
		setSummaryIfSet(passwordPref, password, "**********");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		this.index = getIntent().getIntExtra("index", 0);

		Log.d("TiNag", "AccountConfigurationActivity::onCreate() edit account ["
				+ index + "]");

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		screen.setKey("screen");
		setPreferenceScreen(screen);
		createAccountScreen(screen, index);
		// Filling must come after creation because it looks the preferences up by key on this same
		// screen.
		fillAccountScreen(screen, index);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is only active between onResume and onPause, so edits made while this
		// screen is in the background do not mark it as changed.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		if (hasBeenChanged) {
			// request refresh
			Intent i = new Intent("es.renvara.android.tinaglight.REFRESH_ALL");
			// The index lets the receiver of REFRESH_ALL tell which account was edited.
			i.putExtra("account", this.index);

			Log.i("TiNag", "AccountConfigurationActivity::onPause: refresh");
			sendBroadcast(i);

		}
		hasBeenChanged = false;

	}

	@Override
	protected void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);

		// reset a running alarm
		if (DataHelper.getInstance().isAlarm()) {
			DataHelper.getInstance().setAlarm(false, this);
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// The key argument is not consulted, so any change to the default preferences while
		// resumed refreshes all summaries and reapplies the preferences to this account.
		int index = getIntent().getIntExtra("index", 0);
		fillAccountScreen(getPreferenceScreen(), index);
		NagiosAccount account = DataHelper.getInstance().getAccount(index);

		// update account data
		DataHelper.getInstance().updateAccount(account, sharedPreferences);

		// Any change while resumed sets this, which makes onPause send one broadcast.
		hasBeenChanged = true;

	}

	protected void setSummaryIfSet(EditTextPreference pref, String value) {
		setSummaryIfSet(pref, value, value);
	}

	protected void setSummaryIfSet(EditTextPreference pref, String value,
			String display) {
		String notSet = this.getString(R.string.notSet);

		if ((value == null) || value.equals("")
				|| (value.equalsIgnoreCase("http://"))) {
			pref.setSummary(notSet);
		} else {
			pref.setSummary(display);
		}

	}

	protected void deleteAccount() {
		// Stop listening first, so preference writes during deletion and saving do not reach
		// onSharedPreferenceChanged for an index that was just removed.
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		DataHelper.getInstance().deleteAccount(index);
		DataHelper.getInstance().saveAccounts(prefs);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem itemDelete = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE,
				getString(R.string.deleteAccount));
		MenuItem itemHelp = menu.add(Menu.NONE, MENU_HELP, Menu.NONE,
				getString(R.string.help));

		itemDelete.setIcon(R.drawable.disabled);
		itemHelp.setIcon(android.R.drawable.ic_menu_help);

		itemDelete.setShortcut('0', 'a');
		itemHelp.setShortcut('3', 'h');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case (MENU_DELETE):
			Log.d("TiNag", "Add account");
			deleteAccount();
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

}
