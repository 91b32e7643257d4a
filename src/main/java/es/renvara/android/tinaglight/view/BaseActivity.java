/*
 * Base for the app's screens: it applies the user's theme, fills the title bar and text views,
 * colours state words, and reacts to request broadcasts. onCreate sets the theme before
 * super.onCreate and starts TiNagService. onResume registers a receiver that onPause unregisters,
 * so the two calls must stay paired. The receiver and onResume both consult the shared DataHelper
 * singleton for the next request time and the alarm flag. Subclasses supply the active account
 * index, which the account-name dialog uses to build links to that server's CGI pages.
 */
package es.renvara.android.tinaglight.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.log.ULog;

import java.text.DateFormat;

public abstract class BaseActivity extends Activity {

	/**
	 * lastTheme stays null until setLastTheme runs, so themeChanged reports false before then;
	 * currentTheme holds the value setTheme last read.
	 */
	private String lastTheme;
	private String currentTheme;
	private DateFormat timeFormat = DateFormat.getTimeInstance();
	private NagRequestingReceiver updateReceiver;


	
	protected void showAd(ViewGroup view) {
	}

	/**
	 * True only once setTheme has reread a value that differs from the recorded one, e.g. recorded
	 * "dark" and reread "blue".
	 */
	protected boolean themeChanged() {
		return lastTheme != null && currentTheme.equals(lastTheme) == false;
	}

	protected void setLastTheme() {
		lastTheme = currentTheme;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and before any content view is inflated, or
		// the style would not reach the views.
		setTheme();
		setLastTheme();
		super.onCreate(savedInstanceState);
		// Runs on every creation; repeated startService calls reach the already running service
		// rather than starting a second one.
		startService(new Intent(this, TiNagService.class));
	}
	
	
	public void setTheme() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// An unknown stored value applies no style from here, yet it is still kept as currentTheme.
		String theme = preferences.getString("theme", "dark");
		if(theme.equals("dark")) {
			setTheme(R.style.TiNagDark);
		}
		if(theme.equals("light")) {
			setTheme(R.style.TiNagLight);
		}
		if(theme.equals("green")) {
			setTheme(R.style.TiNagGreen);
		}
		if(theme.equals("red")) {
			setTheme(R.style.TiNagRed);
		}
		if(theme.equals("blue")) {
			setTheme(R.style.TiNagBlue);
		}
		currentTheme = theme;
	}
	
	
	protected TitleView getTitleBar() {
		return (TitleView) findViewById(R.id.titleBar);
	}
		
	protected void setTitleBar(String title, String subtitle) {
		TitleView titleView = (TitleView) findViewById(R.id.titleBar);
		if(titleView != null) {
			titleView.setTitle(title);
			titleView.setSubTitle(subtitle);
		} else {
			Log.d("TiNag", "BaseActivity::setTitleBar() titleBar not found");
		}
		// Each title update also refreshes the next-check label.
		updateNextRequest();
	}

	protected void setTitleBar(View view, String title, String subtitle) {
		TitleView titleView = (TitleView) view.findViewById(R.id.titleBar);
		if(titleView != null) {
			titleView.setTitle(title);
			titleView.setSubTitle(subtitle);
		} else {
			Log.d("TiNag", "BaseActivity::setTitleBar() titleBar not found");
		}
		updateNextRequest(view);
	}
	
	
	protected void setViewValue(int id, int stringid) {
		// Resource id 0 is never valid, so a visible placeholder is shown instead of passing it to
		// getString.
		if(stringid == 0) {
			setViewValue(id, "STRINGID-0");
		} else {
			setViewValue(id, getString(stringid));
		}
	}
	
	
	protected void setViewValue(int id, String value) {
		TextView textView = (TextView) findViewById(id);
		// A missing view is skipped silently.
		if(textView != null) {
			textView.setText(value);
		}
	}

	
	protected void setViewValue(View view, int id, int stringid) {
		if(stringid == 0) {
			setViewValue(view, id, "STRINGID-0");
		} else {
			setViewValue(view, id, getString(stringid));
		}
	}
	
	protected void setViewValue(View view, int id, String value) {
		TextView textView = (TextView) view.findViewById(id);
		if(textView != null) {
			textView.setText(value);
		}
	}
	
	protected void setViewValueHighlight(int id, String value) {
		TextView textView = (TextView) findViewById(id);
		if(textView != null) {
			// Setting the text as SPANNABLE first makes getText return a Spannable that the cast
			// below needs; the spans are then added to that buffer and the buffer is set again.
			textView.setText(value, TextView.BufferType.SPANNABLE);
            textView.setText(getSpannable(value, (Spannable)textView.getText()));
		}
	}

	
	protected void setViewValueHighlight(View view, int id, String value) {
		TextView textView = (TextView) view.findViewById(id);
		if(textView != null) {
			textView.setText(value, TextView.BufferType.SPANNABLE);
			textView.setText(getSpannable(value, (Spannable)textView.getText()));
		}
	}
	
	
	protected void updateNextRequest() {
		TitleView titleView = (TitleView) findViewById(R.id.titleBar);
		if(titleView != null) {
			TextView nextRequest = (TextView) titleView.findViewById(R.id.nextRequest);
			if(nextRequest != null) {
				// DataHelper must already hold a next-request time; timeFormat shows only the
				// time of day, in the device locale.
				nextRequest.setText("Next check: " + timeFormat.format(DataHelper.getInstance().getNextRequest()));
			}
		}
	}
	
	protected void updateNextRequest(View view) {
		TitleView titleView = (TitleView) view.findViewById(R.id.titleBar);
		if(titleView != null) {
			TextView nextRequest = (TextView) titleView.findViewById(R.id.nextRequest);
			if(nextRequest != null) {
				nextRequest.setText("Next check: " + timeFormat.format(DataHelper.getInstance().getNextRequest()));
			}
		}
	}
	
	/**
	 * Colours only the first occurrence of each keyword, matched regardless of case and even
	 * inside longer words. Example: "BROKEN link, was UP" gets green on "OK" at 2..4 and on "UP"
	 * at 17..19. A null value is treated as empty, so nothing is coloured. The method returns the
	 * same spannable it was given, now carrying the spans.
	 */
	protected Spanned getSpannable(String value, Spannable spannable) {
        int start;
        String text = "";

        if(value != null) {
            text = value;
        }

        // =================================================================
        // === Highlight "UP" / "OK" (green)
        // =================================================================
        start = text.toUpperCase().indexOf("UP");
        if(start > -1) {
            spannable.setSpan(new ForegroundColorSpan(0xFF0AF525), start, start+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        start = text.toUpperCase().indexOf("OK");
        if(start > -1) {
            spannable.setSpan(new ForegroundColorSpan(0xFF0AF525), start, start+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // =================================================================
        // === Highlight "WARNING" (yellow)
        // =================================================================
        start = text.toUpperCase().indexOf("WARNING");
        if(start > -1) {
            spannable.setSpan(new ForegroundColorSpan(0xFFE0CD00), start, start+7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // =================================================================
        // === Highligh "CRITICAL" or "DOWN" (red)
        // =================================================================
        start = text.toUpperCase().indexOf("CRITICAL");
        if(start > -1) {
            spannable.setSpan(new ForegroundColorSpan(0xFFff0000), start, start+8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        start = text.toUpperCase().indexOf("DOWN");
        if(start > -1) {
            spannable.setSpan(new ForegroundColorSpan(0xFFff0000), start, start+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

		return spannable;
	}

	
	
	/**
	 * Shows the title bar's progress spinner; the receiver passes null for the account.
	 */
	public void onRequestingStart(NagiosAccount account) {

		TitleView titleView = (TitleView) findViewById(R.id.titleBar);
		Log.d("TiNag", "BaseActivity::onRequestingStart()");
		if(titleView != null) {
			ProgressBar requesting = (ProgressBar) titleView.findViewById(R.id.requesting);
			if(requesting != null) {
				requesting.setVisibility(View.VISIBLE);
			}
		}
		
	}

	/**
	 * GONE hides the spinner and also frees its layout space.
	 */
	public void onRequestingStop(NagiosAccount account) {
		Log.d("TiNag", "BaseActivity::onRequestingStop()");
		TitleView titleView = (TitleView) findViewById(R.id.titleBar);
		if(titleView != null) {
			ProgressBar requesting = (ProgressBar) titleView.findViewById(R.id.requesting);
			if(requesting != null) {
				requesting.setVisibility(View.GONE);
			}
		}

	}

	
	
	
	
	@Override
	protected void onPause() {
		// Must pair with the registration in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() { 
		IntentFilter filter = new IntentFilter("es.renvara.android.tinaglight.REQUEST_START");
		filter.addAction("es.renvara.android.tinaglight.REQUEST_STOP");
		filter.addAction("es.renvara.android.tinaglight.ERROR");
		
		// A new receiver is made on each resume and replaces the field, which onPause then
		// unregisters.
		updateReceiver = new NagRequestingReceiver();
		registerReceiver(updateReceiver, filter);
		updateNextRequest();
		super.onResume();
		// Opening a screen acknowledges a pending alarm: the flag is cleared, the user is told,
		// and the state is saved to preferences.
		if(DataHelper.getInstance().isAlarm()) {
			DataHelper.getInstance().setAlarm(false, this);
			Toast.makeText(this, "Alarm turned off until change of state.", Toast.LENGTH_LONG).show();
			DataHelper.getInstance().saveTiNagState(PreferenceManager.getDefaultSharedPreferences(this));
		}
	}

	
	// ====================================================================================
	// === GENERAL FUNCTIONS =========================================================
	// ====================================================================================
	public void onClickAccountName(View view) {
		
		// Each button opens one CGI page of the active account's server in the browser; the
		// account index is read once, when the dialog is built.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_webjump);
		dialog.setTitle(R.string.launchInBrowser);

		final int accountIndex = getActiveAccountIndex(); 

		addClickHandler(accountIndex, dialog, R.id.buttonNotifications, "notifications.cgi?contact=all");
		
		addClickHandler(accountIndex, dialog, R.id.buttonPerformance, "extinfo.cgi?type=4");
		addClickHandler(accountIndex, dialog, R.id.buttonDowntime, "extinfo.cgi?type=6");
		addClickHandler(accountIndex, dialog, R.id.buttonAlerts, "history.cgi?host=all");
		addClickHandler(accountIndex, dialog, R.id.buttonComments, "extinfo.cgi?type=3");
		addClickHandler(accountIndex, dialog, R.id.buttonLog, "showlog.cgi");
		addClickHandler(accountIndex, dialog, R.id.buttonMap, "statusmap.cgi?host=all");
		
		dialog.show();
		
	}

	protected void addClickHandler(final int accountIndex, final Dialog dialog, int id, final String cgiPath) {
		// Each id must exist in dialog_webjump, because the button is used without a null check.
		Button button = (Button) dialog.findViewById(id);
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();
				// The stored hostname is used as-is as the URL prefix, e.g. hostname plus
				// "/cgi-bin/showlog.cgi". The account is looked up at click time by the saved
				// index.
				String url = DataHelper.getInstance().getAccount(accountIndex).getHostname() + "/cgi-bin/" + cgiPath;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}

		});
	}
	
	/**
	 * Index into DataHelper's accounts; the web-jump links open that account's server.
	 */
	protected abstract int getActiveAccountIndex();

	/**
	 * Handles the service's three broadcast actions. Every broadcast first refreshes the
	 * next-check label. Any broadcast also clears a set alarm, but unlike onResume it does not
	 * save state or show a toast.
	 */
	class NagRequestingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNextRequest();
			Log.d("TiNag", "NagUpdateReceiver:onReceive() update message from service [" + intent.getAction() + "]");
			if(intent.getAction().equals("es.renvara.android.tinaglight.REQUEST_START")) {
				onRequestingStart(null);
			}
			if(intent.getAction().equals("es.renvara.android.tinaglight.REQUEST_STOP")) {
				onRequestingStop(null);
			}
			if(intent.getAction().equals("es.renvara.android.tinaglight.ERROR")) {
				// The error text comes from the "error" extra; it is logged and shown in a dialog
				// the user can dismiss.
				String text = intent.getStringExtra("error");
				ULog.error(text);
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setMessage(text)
				       .setCancelable(true)
				       .setNegativeButton("Close", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				Dialog dlg = builder.create();
				dlg.show();
			}
			if(DataHelper.getInstance().isAlarm()) {
				DataHelper.getInstance().setAlarm(false, BaseActivity.this);
			}
		}
	}
	
}
