/*
 * Robolectric tests that drive the settings screen, the account settings screen and the themed
 * screens as a user would. The helpers find a preference row in the list, tap it, and then act on
 * the dialog it opens, letting pending work settle between steps. Tests share state through the
 * DataHelper singleton and the shared preferences reached via TestSupport. Some tests also start
 * the service and a TestServer, then wait until the account is polled before stopping the server.
 */
package es.renvara.android.tinaglight.view.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.TestServer;
import es.renvara.android.tinaglight.TestSupport;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.AccountError;
import es.renvara.android.tinaglight.model.AccountStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.host.HostListActivity;
import es.renvara.android.tinaglight.view.tactical.TacticalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The settings screen, the account settings and the themes, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Runs the activity through its whole setup lifecycle, so the preference list is built before
	 * any helper reads it.
	 */
	private static ConfigurationActivity settings() {
		return Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
	}

	/** Taps the entry with this key or title and gives the dialog it opens. */
	private static AlertDialog click(PreferenceActivity a, String keyOrTitle) throws Exception {
		// Lets pending work finish before the list rows are read.
		TestSupport.idleUntil(() -> true);
		ListView list = a.getListView();
		// Scans from the last row back, so if a key or title matches several rows, the one lowest
		// on the screen is tapped.
		for (int i = list.getCount() - 1; i >= 0; i--) {
			Preference p = (Preference) list.getItemAtPosition(i);
			// Prefixing with "" turns the title CharSequence into a String, so a row with no title
			// compares as "null" and does not throw.
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals("" + p.getTitle())) {
				list.performItemClick(null, i, i);
				TestSupport.idleUntil(() -> true);
				// Returns whichever dialog was shown most recently, so this is only meaningful for
				// entries that open a dialog.
				return (AlertDialog) ShadowDialog.getLatestDialog();
			}
		}
		// A missing entry fails the test, with the key or title as the message.
		throw new AssertionError(keyOrTitle);
	}

	private static void pick(PreferenceActivity a, String key, int which) throws Exception {
		// Taps the item at position which in the list dialog; for example, position 5 of interval
		// is "Every 15 minutes" in a later test.
		shadowOf(click(a, key)).clickOnItem(which);
		TestSupport.idleUntil(() -> true);
	}

	private static void ok(AlertDialog dialog) throws Exception {
		// The positive button is what commits the dialog's value to the preference.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> true);
	}

	private static String summary(PreferenceActivity a, String key) {
		// Prefixing with "" turns a null summary into "null", so the assertion fails cleanly
		// instead of throwing.
		return "" + a.findPreference(key).getSummary();
	}

	@Test
	public void settingsScreenHoldsEveryEntryAndTheSounds() {
		// Builds one ringtone row in the internal media store, so the alarm sound list gains a
		// system sound after the bundled ones.
		ContentValues ringtone = new ContentValues();
		ringtone.put("title", "Beep");
		ringtone.put("title_key", "beep");
		ringtone.put("is_ringtone", 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringtone);
		ConfigurationActivity a = settings();
		for (String key : "interval acceptAllSSL playSound vibrate alarmDelay offtime notifyOK theme welcomeScreen defaultAck accounts".split(" ")) {
			assertEquals(key, key, a.findPreference(key).getKey());
		}
		ListPreference sounds = (ListPreference) a.findPreference("alarmSound");
		// After nine bundled sounds, the inserted ringtone is entry 9, and its value is "0".
		assertEquals("Beep 0", sounds.getEntries()[9] + " " + sounds.getEntryValues()[9]);
		for (int i = 0; i < 9; i++) {
			// getIdentifier returns 0 when no raw resource has that name, so this proves each of
			// the first nine values names a bundled sound.
			assertNotEquals(0, a.getResources().getIdentifier("" + sounds.getEntryValues()[i], "raw", a.getPackageName()));
		}
	}

	@Test
	public void testAlarmPlaysTheChosenSoundAndVibrates() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records each MediaPlayer the code creates, so the test can inspect the first one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Supplying media info for any source lets the shadow player prepare and start instead of
		// failing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ConfigurationActivity a = settings();
		// Entry 4 is the sound whose resource is R.raw.fire.
		pick(a, "alarmSound", 4);
		// Menu item 3 sets off the test alarm, which plays the chosen sound and vibrates.
		a.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(R.raw.fire, shadowOf(players.get(0)).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertTrue(shadowOf(a.getSystemService(Vibrator.class)).isVibrating());
	}

	@Test
	public void intervalMovesTheNextCheck() throws Exception {
		ConfigurationActivity a = settings();
		pick(a, "interval", 5);
		// With a 15 minute interval, the next request lies just under 15 minutes ahead; the lower
		// bound allows for time spent in the test.
		long later = DataHelper.getInstance().getNextRequest().getTime() - System.currentTimeMillis();
		assertTrue(later > 14 * 60000 && later <= 15 * 60000);
		assertEquals("Every 15 minutes", summary(a, "interval"));
	}

	@Test
	public void offTimePickersStoreTheirTimes() throws Exception {
		ConfigurationActivity a = settings();
		// Opens the nested off-time screen so that its entries become the listed rows.
		click(a, "offtime");
		AlertDialog dialog = click(a, "offtimeStart");
		// The time picker is the first child of the dialog's custom area.
		TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		picker.setHour(6);
		picker.setMinute(5);
		ok(dialog);
		// The value is stored unpadded as "6:5", while the summary pads it to "06:05"; the
		// untouched stop time shows "06:00".
		assertEquals("6:5", TestSupport.prefs().getString("offtimeStart", null));
		assertEquals("06:05 06:00", summary(a, "offtimeStart") + " " + summary(a, "offtimeStop"));
	}

	@Test
	public void newAccountIsStoredAndPolls() throws Exception {
		TestServer server = TestServer.nagios();
		// "0" is the interval value whose summary reads "Polling disabled".
		TestSupport.prefs().edit().putString("interval", "0").commit();
		TestSupport.startService();
		ConfigurationActivity a = settings();
		// Menu item 1 leads to the "new" entry tapped next, which starts the account screen whose
		// intent is reused below.
		a.onOptionsItemSelected(new RoboMenuItem(1));
		click(a, "new");
		ActivityController<AccountConfigurationActivity> controller = Robolectric.buildActivity(AccountConfigurationActivity.class,
				shadowOf(a).getNextStartedActivity()).setup();
		AccountConfigurationActivity account = controller.get();
		// The suffix "-1" forms keys such as "accountname-1" for the account at index 1.
		enter(account, "-1", "accountname", "lab", "hostname", server.url(), "username", TestServer.USER, "password", TestServer.PASSWORD);
		// Each tap on the ICINGA entry flips the account type, so the second tap returns it to
		// NAGIOS.
		click(account, "isicinga-1");
		NagiosAccount lab = DataHelper.getInstance().getAccount(1);
		assertEquals(NagiosAccount.AccountType.ICINGA, lab.getAccountType());
		click(account, "isicinga-1");
		// Pausing the screen is followed by waiting until the new account reports OK and no
		// requests remain.
		controller.pause();
		TestSupport.idleUntil(() -> lab.getStatus() == AccountStatus.OK && TestSupport.requestsEnded());
		server.stop();
		// The default account at index 0 is kept alongside the new one.
		assertEquals("[0 default http:// NAGIOS, 1 lab " + server.url() + " NAGIOS]", accounts());
	}

	/** Types each value into the entry of its key on the account settings screen. */
	private static void enter(AccountConfigurationActivity account, String index, String... values) throws Exception {
		// Values come as key and text pairs, so the loop steps by two.
		for (int i = 0; i < values.length; i += 2) {
			AlertDialog dialog = click(account, values[i] + index);
			((EditTextPreference) account.findPreference(values[i] + index)).getEditText().setText(values[i + 1]);
			ok(dialog);
		}
	}

	@Test
	public void accountSetUpWhenNotConfiguredIsPolledByTheScheduledRounds() throws Exception {
		TestServer server = TestServer.nagios();
		// A one minute interval keeps scheduled rounds running during this test.
		TestSupport.prefs().edit().putString("interval", "1").commit();
		TestSupport.startService();
		NagiosAccount account = DataHelper.getInstance().getAccount(0);
		assertEquals(AccountError.NOT_CONFIGURED, account.getError());
		ActivityController<AccountConfigurationActivity> controller = Robolectric.buildActivity(AccountConfigurationActivity.class,
				new Intent().putExtra("index", 0)).setup();
		enter(controller.get(), "-0", "hostname", server.url(), "username", TestServer.USER, "password", TestServer.PASSWORD);
		controller.pause();
		TestSupport.idleUntil(() -> account.getStatus() == AccountStatus.OK && TestSupport.requestsEnded());
		// the next round falls due: the checker polls the account again
		DataHelper.getInstance().setDateHosts(null);
		DataHelper.getInstance().setNextRequest(new Date());
		TestSupport.idleUntil(() -> DataHelper.getInstance().getDateHosts() != null && TestSupport.requestsEnded());
		// Sets polling back to disabled before stopping the server.
		TestSupport.prefs().edit().putString("interval", "0").commit();
		server.stop();
	}

	/**
	 * Renders each account as "index name host type", in list order.
	 */
	private static String accounts() {
		List<String> list = new ArrayList<String>();
		for (NagiosAccount account : DataHelper.getInstance().getAccountList()) {
			list.add(account.getIndex() + " " + account.getAccountname() + " " + account.getHostname() + " " + account.getAccountType());
		}
		return list.toString();
	}

	/** Deletes the account from its settings screen, then starts again from the stored settings. */
	private static void delete(int index) {
		ActivityController<AccountConfigurationActivity> controller = Robolectric.buildActivity(AccountConfigurationActivity.class,
				new Intent().putExtra("index", index)).setup();
		// Menu item 1 deletes the account, and the screen finishes.
		controller.get().onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(controller.get().isFinishing());
		// Rebuilds the singleton from the stored preferences, as a fresh start would.
		DataHelper.initInstance(RuntimeEnvironment.getApplication()).buildAccountList(TestSupport.prefs());
	}

	@Test
	public void deletingFirstOrLastAccountKeepsTheOthersAfterRestart() {
		// The last argument true gives an ICINGA account, per the assertion below.
		TestSupport.account(0, "a", "http://a", false);
		TestSupport.account(1, "b", "http://b", false);
		TestSupport.account(2, "c", "http://c", true);
		delete(0);
		// Deleting index 0 shifts the others down: b moves to 0 and c to 1.
		assertEquals("[0 b http://b NAGIOS, 1 c http://c ICINGA]", accounts());
		// The password moves with its account to the new index.
		assertEquals("secret", DataHelper.getInstance().getAccount(1).getPassword());
		// No keys are left at the old last index.
		assertEquals(false, TestSupport.prefs().contains("hostname-2"));
		delete(1);
		assertEquals("[0 b http://b NAGIOS]", accounts());
	}

	@Test
	public void eachThemeChangesTheScreens() {
		// Collecting the title bar colours in a set proves that the five themes give five distinct
		// colours.
		HashSet<Integer> colours = new HashSet<Integer>();
		for (String theme : new String[] {"dark", "light", "green", "red", "blue"}) {
			TestSupport.prefs().edit().putString("theme", theme).commit();
			HostListActivity a = Robolectric.buildActivity(HostListActivity.class).setup().get();
			colours.add(((ColorDrawable) a.findViewById(R.id.titleBar).getBackground()).getColor());
		}
		assertEquals(5, colours.size());
		ActivityController<TacticalActivity> tactical = Robolectric.buildActivity(TacticalActivity.class).setup();
		TestSupport.prefs().edit().putString("theme", "dark").commit();
		// Changing the theme while the screen is paused makes resume finish it and start a new
		// TacticalActivity.
		tactical.pause().resume();
		assertTrue(tactical.get().isFinishing());
		assertEquals(".view.tactical.TacticalActivity", shadowOf(tactical.get()).getNextStartedActivity().getComponent().getShortClassName());
	}

	@Test
	public void oldSettingsTimePaddingAndSummaries() {
		// Settings without an index suffix are moved to account 0 as "hostname-0", and the account
		// count becomes 1.
		TestSupport.prefs().edit().clear().putString("hostname", "http://old").putString("username", "u")
				.putString("password", "p").commit();
		DataHelper.initInstance(RuntimeEnvironment.getApplication()).buildAccountList(TestSupport.prefs());
		NagiosAccount account = DataHelper.getInstance().getAccount(0);
		assertEquals("[0 default http://old NAGIOS] u p", accounts() + " " + account.getUsername() + " " + account.getPassword());
		assertEquals("1 http://old", TestSupport.prefs().getInt("account_number", 0) + " " + TestSupport.prefs().getString("hostname-0", null));

		ConfigurationActivity a = settings();
		// formatTime pads both the hour and the minute to two digits, e.g. "6:5" becomes "06:05".
		assertEquals("06:05 23:00 06:00 23:05", a.formatTime("6:5") + " " + a.formatTime("23:00") + " " + a.formatTime("6:00") + " " + a.formatTime("23:5"));
		// Each triple is a key, a stored value, and the summary that value should show.
		String[] expected = {"interval", "0", "Polling disabled", "interval", "60", "Every hour", "interval", "120", "Every 2 hours",
				"interval", "2", "Every 2 minutes", "alarmDelay", "0", "alarm continuously", "alarmDelay", "60", "Every hour",
				"alarmDelay", "10", "Alarm every 10 minutes"};
		for (int i = 0; i < expected.length; i += 3) {
			TestSupport.prefs().edit().putString(expected[i], expected[i + 1]).commit();
			assertEquals(expected[i + 2], summary(a, expected[i]));
		}
	}
}
