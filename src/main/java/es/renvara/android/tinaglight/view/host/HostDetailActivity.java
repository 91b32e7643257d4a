/*
 * Shows the detailed state of one monitored host. The account and host are looked up in the
 * DataHelper singleton by the indexes in the launching intent. show either puts up a pending
 * message and asks for data, or loads the detail layout and has showData fill it. showData fills
 * the fields, the comment rows and six toggle rows. Tapping a toggle or a comment opens a
 * confirmation dialog that sends a command through NagiosCommander with the default shared
 * preferences, then waits for the result through inherited helpers.
 */
package es.renvara.android.tinaglight.view.host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.NagiosCommander;
import es.renvara.android.tinaglight.model.Comment;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.HostStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.DetailPageActivity;
import es.renvara.android.tinaglight.view.GraphWatcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This activity shows the detailed information of a host.
 * 
 */
public class HostDetailActivity extends DetailPageActivity {

	/**
	 * Account and host are looked up again in show and getCommentCount, so they follow the latest
	 * DataHelper data for the stored indexes. Either stays null when its lookup fails.
	 */
	private NagiosAccount account;
	private Host host;
	/**
	 * Both indexes come from the "account" and "host" intent extras and are sent back unchanged in
	 * the refresh and extras broadcasts.
	 */
	private int accountIndex;
	private int hostIndex;

	@Override
	protected int getActiveAccountIndex() {
		// Returns the index taken from the intent rather than asking the account object.
		return accountIndex;
	}

	/**
	 * Builds a Yes/No question for one toggle row. Yes runs the given command for this host and
	 * then calls waitForStatusChange with the row's slot index, which is the same number getStatus
	 * switches on. No only cancels the dialog.
	 */
	protected Dialog createStateChangeDialog(final int index,
			final boolean currentState, final int command, final TextView view,
			final int stateStringID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The question is built from pieces. With currentState true and stateStringID
		// R.string.activeChecks, it reads as the disable string, a space, the active checks string
		// and a question mark.
		String text = "";
		if (currentState)
			text += getString(R.string.disable) + " ";
		else
			text += getString(R.string.enable) + " ";
		text += getString(stateStringID) + "?";
		builder.setMessage(text);
		// Not cancelable, so the back key does not close the dialog; only Yes or No does.
		builder.setCancelable(false).setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						NagiosCommander
								.runCommand(
										account,
										host,
										command,
										PreferenceManager
												.getDefaultSharedPreferences(HostDetailActivity.this));
						waitForStatusChange(index);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, the first account or host.
		accountIndex = getIntent().getIntExtra("account", 0);
		hostIndex = getIntent().getIntExtra("host", 0);
		account = DataHelper.getInstance().getAccount(accountIndex);
		// When a lookup fails, the failure is only logged: no content view is set and show is not
		// reached.
		if (account == null) {
			Log.e("TiNag",
					"HostDetailActivity::show() account with index ["
							+ accountIndex + "] not found");
		} else {
			host = DataHelper.getInstance().getHost(account, hostIndex);
			if (host == null) {
				Log.e("TiNag",
						"HostDetailActivity::show() host with index ["
								+ hostIndex + "] not found");
			} else {
				// show repeats both lookups before it draws anything.
				show();
			}
		}
	}

	@Override
	protected void refresh(int delay) {
		// Does not fetch data itself; it broadcasts a GET_HOST_DETAIL request and passes the delay
		// along to whatever receives it.
		Intent intent = new Intent("es.renvara.android.tinaglight.GET_HOST_DETAIL");
		intent.putExtra("account", accountIndex);
		intent.putExtra("host", hostIndex);
		intent.putExtra("delay", delay);
		sendBroadcast(intent);
	}

	/**
	 *  Retrieves the host's extras (if available)
	 */
	protected void requestExtras() {
		Log.i("TiNag", "requesting extras");
		// Broadcast with the same two indexes as refresh but without a delay.
		Intent intent = new Intent("es.renvara.android.tinaglight.GET_HOST_EXTRA");
		intent.putExtra("account", accountIndex);
		intent.putExtra("host", hostIndex);
		sendBroadcast(intent);
	}

	/**
	 * Paints a toggle view with the enabled or disabled text and a fixed background color for each
	 * state, then makes a tap open the state-change dialog. The listener captures currentState as
	 * it was when the row was drawn, so the dialog wording matches the displayed value until
	 * showData runs again.
	 */
	protected void setSetting(final int index, final int id,
			final boolean currentState, final int command, final int stateStringID) {
		final TextView view = (TextView) findViewById(id);
		if (currentState == false) {
			view.setText(R.string.disabled);
			view.setBackgroundColor(0xFFF50A29);
		} else {
			view.setText(R.string.enabled);
			view.setBackgroundColor(0xFF158712);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = createStateChangeDialog(index, currentState,
						command, view, stateStringID);
				dialog.show();
			}
		});
	}

	@Override
	protected void show() {
		// Looked up again because the account list may have been replaced since onCreate.
		account = DataHelper.getInstance().getAccount(accountIndex);
		if (account == null) {
			Log.e("TiNag",
					"HostDetailActivity::show() account with index ["
							+ accountIndex + "] not found");
		} else {
			host = DataHelper.getInstance().getHost(account, hostIndex);
			if (host == null) {
				Log.e("TiNag",
						"HostDetailActivity::show() host with index ["
								+ hostIndex + "] not found");
			} else {
				// Null state info means the host's details have not been loaded yet. The message
				// layout is shown, its account setup button is hidden, and refresh(0) asks for
				// data without delay.
				if (host.getStateInfo() == null) {
					setContentView(R.layout.activity_message);
					findViewById(R.id.accountSetup).setVisibility(View.GONE);
					setViewValue(R.id.message, R.string.pending);
					refresh(0);
				} else {
					// Extras are requested only for hosts that carry an extra link.
					if (host.getExtraLink() != null) {
						requestExtras();
					}
					// The layout must be set before showData, because showData finds every view
					// inside the detail layout.
					setContentView(R.layout.activity_hostdetail);
					showData();
				}
				// The title is set in both branches, so the pending page also names the account
				// and host.
				setTitleBar(account.getAccountname(), host.getName());
			}
		}
	}

	@Override
	protected void showData() {
		View header = findViewById(R.id.headerStateInfo);
		// The background starts from the status color. An acknowledged host then gets one of two
		// fixed colors, chosen by whether its status is DOWN.
		header.setBackgroundResource(host.getStatus().getColor());
		if (host.isAcknowledged()){
			if (host.getStatus() == HostStatus.DOWN)
				header.setBackgroundColor(0xFFFF8000);
			else
				header.setBackgroundColor(0xFFD1FF00);
		}
		setViewValueHighlight(R.id.hostStatus, host.getStateInfo().getHostStatus());
		setViewValueHighlight(R.id.statusInformation,
				host.getStateInfo().getStatusInformation());
		setViewValue(R.id.performanceData, host.getStateInfo().getPerformanceData());

		setViewValue(R.id.currentAttempt, host.getStateInfo().getCurrentAttempt());
		setViewValue(R.id.lastCheckTime, host.getStateInfo().getLastCheckTime());
		setViewValue(R.id.checkType, host.getStateInfo().getCheckType());
		setViewValue(R.id.checkLatency, host.getStateInfo().getCheckLatency());
		setViewValue(R.id.nextScheduledActiveCheck, host.getStateInfo()
				.getNextCheck());
		setViewValue(R.id.lastStateChange, host.getStateInfo().getLastStateChange());
		setViewValue(R.id.isHostFlapping, host.getStateInfo().getFlapping());
		setViewValue(R.id.inScheduledDowntime, host.getStateInfo()
				.getScheduledDowntime());
		setViewValue(R.id.lastUpdate, host.getStateInfo().getLastUpdate());
		// A null comment list leaves the table untouched. Otherwise the table is emptied first, so
		// repeated showData calls do not stack duplicate rows.
		ArrayList<Comment> list = host.getCommentList();
		if (list != null) {
			TableLayout commentTable = (TableLayout) findViewById(R.id.commentsTable);
			commentTable.removeAllViews();

			for (Comment c : list) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.row_comment, null);

				commentTable.addView(layout);
				setViewValue(layout, R.id.entryTime, c.getEntryTime());
				setViewValue(layout, R.id.author, c.getAuthor());
				setViewValue(layout, R.id.comment, c.getComment());
				// The tag carries the Comment so CommentRowClickListener can read it back from the
				// clicked view.
				layout.setTag(c);
				layout.setOnClickListener(new CommentRowClickListener());
				layout.setClickable(true);
				
			}
		}
		// Each row passes a slot number from 0 to 5 that matches getStatus, the view id, the
		// current flag, a command code and a label. The code depends on the current flag: for
		// active checks, true sends 48 and false sends 47.
		setSetting(0, R.id.activeChecks, host.getStateInfo().isActiveChecks(),
				(host.getStateInfo().isActiveChecks() ? 48
						: 47), R.string.activeChecks);
		setSetting(1, R.id.passiveChecks, host.getStateInfo().isPassiveChecks(),
				(host.getStateInfo().isPassiveChecks() ? 93
						: 92), R.string.passiveChecks);
		setSetting(2, R.id.obsessing, host.getStateInfo().isObsessing(),
				(host.getStateInfo().isObsessing() ? 102
						: 101), R.string.obsessing);
		setSetting(3, R.id.notifications, host.getStateInfo().isNotifications(),
				(host.getStateInfo().isNotifications() ? 25
						: 24), R.string.notifications);
		setSetting(4, R.id.eventHandler, host.getStateInfo().isEventHandler(),
				(host.getStateInfo().isEventHandler() ? 44
						: 43), R.string.eventHandler);
		setSetting(5, R.id.flapDetection, host.getStateInfo().isFlapDetection(),
				(host.getStateInfo().isFlapDetection() ? 58
						: 57), R.string.flapDetection);
		updateMenu();
		checkIfIsIsoFormat(host.getLastCheck());
	}

	@Override
	protected void showGraphs() {
		GraphWatcher layout = (GraphWatcher) findViewById(R.id.graphWatcher);
		// the pending page has no graph view
		if (layout == null) {
			return;
		}
		// The graph view is filled only when the host has at least one graph; a null or empty list
		// hides it.
		if (host.getGraphList() != null && host.getGraphList().size() > 0) {
			layout.setAccount(account);
			layout.setGraphList(host.getGraphList());
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean getStatus(int index) {
		// Slots outside 0 to 5 fall through the switch and report true.
		boolean result = true;
		switch (index) {
		case 0:
			result = host.getStateInfo().isActiveChecks();
			break;
		case 1:
			result = host.getStateInfo().isPassiveChecks();
			break;
		case 2:
			result = host.getStateInfo().isObsessing();
			break;
		case 3:
			result = host.getStateInfo().isNotifications();
			break;
		case 4:
			result = host.getStateInfo().isEventHandler();
			break;
		case 5:
			result = host.getStateInfo().isFlapDetection();
			break;
		}
		return result;
	}

	@Override
	protected boolean ackEnabled() {
		return host.isCanBeAcknowledged();
	}

	@Override
	protected boolean removeAckEnabled() {
		return host.isCanBeUnAcknowledged();
	}

	@Override
	protected int getCommentCount() {
		int result = 0;
		// Reloads the host field itself. When the lookup fails the field becomes null and the
		// count is 0.
		host = DataHelper.getInstance().getHost(account, hostIndex);
		if (host == null) {
			Log.e("TiNag",
					"HostDetailActivity::show() host with index [" + hostIndex
							+ "] not found");
		} else {
			if (host.getCommentList() != null) {
				result = host.getCommentList().size();
			}
		}
		return result;
	}

	@Override
	protected void postComment(String message) {
		// Unlike the toggle and delete paths, posting a comment does not wait for any change here.
		NagiosCommander.postComment(
				account,
				host,
				message,
				PreferenceManager
						.getDefaultSharedPreferences(HostDetailActivity.this));
	}

	@Override
	protected void acknowledge(String message, boolean notify) {
		NagiosCommander
				.acknowledge(
						account,
						host,
						message,
						PreferenceManager
								.getDefaultSharedPreferences(HostDetailActivity.this),
						notify);
	}

	@Override
	protected void removeAcknowledge() {
		NagiosCommander
				.removeAcknowledge(account, host, PreferenceManager
						.getDefaultSharedPreferences(HostDetailActivity.this));
	}
	
	@Override
	protected void recheck() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.roll(Calendar.YEAR, -1);
		cal.setTime(new Date());
		// Sends the recheck with the calendar's time, the default shared preferences and the
		// inherited formatISO value.
		NagiosCommander.recheck(account, host, cal.getTime(), PreferenceManager
				.getDefaultSharedPreferences(HostDetailActivity.this), formatISO);
	}

	
	/**
	 * Click listener for a comment row.
	 */
	class CommentRowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Shows the comment text. Delete sends deleteComment with the comment's ID, then
			// waitForCommentChange, then closes the dialog; Close only dismisses it.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					HostDetailActivity.this);
			// The tag was set to the row's Comment in showData.
			final Comment comment = (Comment) v.getTag();
			builder.setMessage(comment.getComment());
			builder.setCancelable(false).setPositiveButton("Delete",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							NagiosCommander
									.deleteComment(
											account,
											host,
											comment.getCommentID(),
											PreferenceManager
													.getDefaultSharedPreferences(HostDetailActivity.this));
							waitForCommentChange();
							dialog.cancel();
						}
					}).setNegativeButton("Close",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
