/*
 * Shows the state of one monitored service and lets the user toggle its check settings, delete
 * comments, acknowledge it and request a recheck. onCreate stores the account, host and service
 * indexes from the launching intent and calls show(). show() resolves the account, host and
 * service through the DataHelper singleton. If the service has no state info yet, it shows a
 * pending message and broadcasts a detail request. Otherwise it requests extras when an extra link
 * exists and fills the detail layout through showData(). Each command goes through NagiosCommander
 * with the default shared preferences and the account, host and service fields that show() set, so
 * the command handlers depend on show() having resolved them.
 */
package es.renvara.android.tinaglight.view.service;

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
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.ServiceStatus;
import es.renvara.android.tinaglight.view.DetailPageActivity;
import es.renvara.android.tinaglight.view.GraphWatcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ServiceDetailActivity extends DetailPageActivity {

	/**
	 * Positions read from the intent extras "account", "host" and "service", each 0 when its extra
	 * is absent; they are sent unchanged in every broadcast this activity makes.
	 */
	private int accountIndex;
	private int hostIndex;
	private int serviceIndex;
	/**
	 * Set by show() from the indexes; a failed lookup returns before this field is assigned, which
	 * ackEnabled and removeAckEnabled guard against.
	 */
	private Service service;
	private Host host;
	private NagiosAccount account;

	protected void sendRecheck() {

	}

	/**
	 * Requests the service's extra data by broadcast, so the result arrives asynchronously; the
	 * receiver identifies the service only by the three indexes.
	 */
	protected void requestExtras() {
		Log.i("TiNag", "requesting extras for SERVICE");
		Intent myIntent = new Intent(
				"es.renvara.android.tinaglight.GET_SERVICE_EXTRA");

		myIntent.putExtra("account", accountIndex);
		myIntent.putExtra("service", this.serviceIndex);
		myIntent.putExtra("host", this.hostIndex);

		this.sendBroadcast(myIntent);
	}

	@Override
	protected int getActiveAccountIndex() {
		// Relies on show() having found the account; if that lookup failed, account is null here.
		return this.account.getIndex();
	}

	/**
	 * Builds a "Disable"/"Enable" plus setting-label question chosen by currentState, so a setting
	 * that is on offers to turn it off; Yes sends the command id that showData picked for that
	 * state.
	 */
	protected Dialog createStateChangeDialog(final int index,
			final boolean currentState, final int command, final TextView view,
			int stateStringID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String text = "";

		if (currentState)
			text = text + getString(R.string.disable) + " ";
		else
			text = text + getString(R.string.enable) + " ";

		text = text + getString(stateStringID) + "?";
		builder.setMessage(text);
		// Not cancelable, so only Yes or No can close it; No just cancels.
		builder.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NagiosCommander.runCommand(ServiceDetailActivity.this.account,
								ServiceDetailActivity.this.host,
								ServiceDetailActivity.this.service, command,
								PreferenceManager
										.getDefaultSharedPreferences(ServiceDetailActivity.this));
						// index is the setting's slot number 0 to 5, the same numbering getStatus
						// uses to read the flag back.
						waitForStatusChange(index);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		return builder.create();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The indexes must be stored before show() runs, because show() resolves everything from
		// them.
		this.accountIndex = getIntent().getIntExtra("account", 0);
		this.hostIndex = getIntent().getIntExtra("host", 0);
		this.serviceIndex = getIntent().getIntExtra("service", 0);

		show();
	}

	@Override
	protected void refresh(int delay) {
		Intent myIntent = new Intent(
				"es.renvara.android.tinaglight.GET_SERVICE_DETAIL");
		myIntent.putExtra("account", accountIndex);
		myIntent.putExtra("host", hostIndex);
		myIntent.putExtra("service", serviceIndex);
		myIntent.putExtra("delay", delay);
		this.sendBroadcast(myIntent);
	}

	/**
	 * Labels the setting as enabled or disabled with a matching background colour and makes a tap
	 * open the confirmation dialog; currentState and command are captured now, so the dialog
	 * reflects the state from the last showData call.
	 */
	protected void setSetting(final int index, int id,
			final boolean currentState, final int command,
			final int stateStringid) {
		final TextView view = (TextView) this.findViewById(id);
		if (!currentState) {
			view.setText(R.string.disabled);
			view.setBackgroundColor(0xFFF50A29);
		} else {
			view.setText(R.string.enabled);
			view.setBackgroundColor(0xFF158712);
		}

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dialog dialog = createStateChangeDialog(index, currentState,
						command, view, stateStringid);
				dialog.show();
			}
		});
	}

	/**
	 * Each failed lookup below logs and returns before any layout or title is set.
	 */
	protected void show() {

		this.account = DataHelper.getInstance().getAccount(accountIndex);
		if (account == null) {
			Log.e("TiNag", "ServiceDetailActivity::show() Account ["
					+ accountIndex + "] not found");
			return;
		}

		this.host = DataHelper.getInstance().getHost(this.account, this.hostIndex);
		if (this.host == null) {
			Log.e("TiNag", "ServiceDetailActivity::show() Host ["
					+ this.hostIndex + "] not found");
			return;
		} else if (this.host.getServiceList().size() <= this.serviceIndex) {
			Log.e("TiNag", "ServiceDetailActivity::show() Service ["
					+ this.serviceIndex + "] out of index");
			return;
		}

		this.service = this.host.getServiceList().get(this.serviceIndex);

		if (this.service == null) {
			Log.e("TiNag", "ServiceDetailActivity::show() Service ["
					+ this.serviceIndex + "] not found");
			return;
		}

		// No state info means the details are not loaded yet: a message layout with the account
		// setup button hidden, plus an immediate refresh request.
		if (this.service.getStateInfo() == null) {
			setContentView(R.layout.activity_message);
			findViewById(R.id.accountSetup).setVisibility(View.GONE);

			setViewValue(R.id.message, R.string.pending);
			refresh(0);
		} else {
			if (service.getExtraLink() != null)
				requestExtras();
			else
				Log.i("TiNag",
						"ServiceDetailActivity::show() no extra link found");

			setContentView(R.layout.activity_hostdetail);
			showData();
		}
		// Reached on both paths, and service is non-null here.
		setTitleBar(this.account.getAccountname(), service.getName());

	}

	/**
	 * Needs the detail layout to be set and non-null state info; the else branch of show()
	 * guarantees both.
	 */
	protected void showData() {
		if (this.service != null) {
			View view = findViewById(R.id.headerStateInfo);
			// Base colour comes from the status; an acknowledged service overrides it with one
			// colour for CRITICAL and another for every other status.
			view.setBackgroundResource(service.getStatus().getColor());

			if (this.service.isAcknowledged()) {
				// acknowledged services get a distinct header colour
				if (service.getStatus() == ServiceStatus.CRITICAL)
					view.setBackgroundColor(0xFFFF8000);
				else
					view.setBackgroundColor(0xFFD1FF00);

			}

			setViewValueHighlight(R.id.hostStatus, service.getStateInfo()
					.getHostStatus());
			setViewValueHighlight(R.id.statusInformation, service.getStateInfo()
					.getStatusInformation());

			setViewValue(R.id.performanceData, service.getStateInfo().getPerformanceData());
			setViewValue(R.id.currentAttempt, service.getStateInfo().getCurrentAttempt());
			setViewValue(R.id.lastCheckTime, service.getStateInfo().getLastCheckTime());
			setViewValue(R.id.checkType, service.getStateInfo().getCheckType());
			setViewValue(R.id.checkLatency, service.getStateInfo().getCheckLatency());

			setViewValue(R.id.nextScheduledActiveCheck, service.getStateInfo().getNextCheck());
			setViewValue(R.id.lastStateChange, service.getStateInfo().getLastStateChange());
			setViewValue(R.id.isHostFlapping, service.getStateInfo().getFlapping());
			setViewValue(R.id.inScheduledDowntime, service.getStateInfo()
					.getScheduledDowntime());
			setViewValue(R.id.lastUpdate, service.getStateInfo().getLastUpdate());

			ArrayList<Comment> comments = service.getCommentList();
			if (comments != null) {
				// The table is emptied before the rows are added, so repeated calls rebuild the
				// comment list instead of appending duplicate rows.
				TableLayout commentTable = (TableLayout) this.findViewById(R.id.commentsTable);

				// let's start from 0
				commentTable.removeAllViews();

				for (Comment comment : comments) {
					LayoutInflater inflater = (LayoutInflater) this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout li = (LinearLayout) inflater.inflate(
							R.layout.row_comment, null);

					commentTable.addView(li);

					setViewValue(li, R.id.entryTime, comment.getEntryTime());
					setViewValue(li, R.id.author, comment.getAuthor());
					setViewValue(li, R.id.comment, comment.getComment());

					// The row carries its Comment as a tag, which CommentRowClickListener reads to
					// know what to show and delete.
					li.setTag(comment);
					li.setOnClickListener(new CommentRowClickListener());
					li.setClickable(true);
				}
			}

			// Nagios command ids: the disable command when the setting is on, the enable command otherwise
			setSetting(0, R.id.activeChecks, service.getStateInfo().isActiveChecks(),
					service.getStateInfo().isActiveChecks() ? 6
									: 5,
					R.string.activeChecks);

			// The first argument of every setSetting call is the slot number that getStatus maps
			// back to the same flag: 0 for active checks through 5 for flap detection.
			setSetting(1, R.id.passiveChecks,
					service.getStateInfo().isPassiveChecks(), service.getStateInfo()
							.isPassiveChecks() ? 40
							: 39, R.string.passiveChecks);

			setSetting(2, R.id.obsessing, service.getStateInfo().isObsessing(),
					service.getStateInfo().isObsessing() ? 100
											: 99,
					R.string.obsessing);

			setSetting(3, R.id.notifications, service.getStateInfo()
					.isNotifications(), service.getStateInfo().isNotifications() ? 23
					: 22, R.string.notifications);

			setSetting(4, R.id.eventHandler, service.getStateInfo()
					.isEventHandler(), service.getStateInfo().isEventHandler() ? 46
					: 45, R.string.eventHandler);

			setSetting(5, R.id.flapDetection, service.getStateInfo()
					.isFlapDetection(), service.getStateInfo().isFlapDetection() ? 60
					: 59, R.string.flapDetection);

			updateMenu();
			checkIfIsIsoFormat(service.getLastCheck());
		}
	}

	/**
	 * Shows the graph watcher only when the service has at least one graph; a null or empty list
	 * hides it, and a layout without the watcher only logs.
	 */
	protected void showGraphs() {
		GraphWatcher graphWatcher = (GraphWatcher) this.findViewById(R.id.graphWatcher);
		if (graphWatcher == null) {
			Log.e("TiNag",
					"ServiceDetailActivity::showGraphs() can't find graphwathcer");
			return;
		}
		if (service.getGraphList() != null && service.getGraphList().size() > 0) {
			graphWatcher.setAccount(account);
			graphWatcher.setGraphList(service.getGraphList());
			graphWatcher.setVisibility(View.VISIBLE);
		} else {
			Log.d("TiNag", "ServiceDetailActivity::showGraphs() No graphs");
			graphWatcher.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps a setting slot 0 to 5 to its current flag, in the same order as the setSetting calls;
	 * any other index yields true.
	 */
	protected boolean getStatus(int index) {
		switch (index) {
		case 0:
			return service.getStateInfo().isActiveChecks();
		case 1:
			return service.getStateInfo().isPassiveChecks();
		case 2:
			return service.getStateInfo().isObsessing();
		case 3:
			return service.getStateInfo().isNotifications();
		case 4:
			return service.getStateInfo().isEventHandler();
		case 5:
			return service.getStateInfo().isFlapDetection();
		}

		return true;
	}

	@Override
	protected boolean ackEnabled() {
		// Stays false until show() has resolved the service.
		if (this.service == null)
			return false;

		return this.service.isCanBeAcknowledged();
	}

	@Override
	protected boolean removeAckEnabled() {
		if (this.service == null)
			return false;

		return this.service.isCanBeUnAcknowledged();
	}

	/**
	 * Opens a dialog with the tapped row's comment text; Delete sends a delete request by comment
	 * ID, then waits for the comment list to change.
	 */
	class CommentRowClickListener implements View.OnClickListener {

		public void onClick(View v) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					ServiceDetailActivity.this);
			final Comment comment = (Comment) v.getTag();

			builder.setMessage(comment.getComment());
			builder.setCancelable(false)
					.setPositiveButton("Delete",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									NagiosCommander
											.deleteComment(
													ServiceDetailActivity.this.account,
													ServiceDetailActivity.this.host,
													ServiceDetailActivity.this.service,
													comment.getCommentID(),
													PreferenceManager
															.getDefaultSharedPreferences(ServiceDetailActivity.this));

									waitForCommentChange();
									dialog.cancel();
								}
							})
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			final AlertDialog alert = builder.create();
			alert.show();

		}
	}

	@Override
	protected int getCommentCount() {
		// Re-reads the service from the host's list, replacing the field; this needs the host and
		// the index range that show() checked. A null comment list counts as 0.
		this.service = this.host.getServiceList().get(this.serviceIndex);
		if (this.service == null) {
			Log.e("TiNag", "ServiceDetailActivity::show() Service ["
					+ this.serviceIndex + "] not found");
			return 0;
		}

		return this.service.getCommentList() == null ? 0 : this.service.getCommentList().size();
	}

	@Override
	protected void postComment(String text) {
		NagiosCommander.postComment(this.account, this.host,
				this.service, text,
				PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	protected void acknowledge(String ackText, boolean notify) {
		NagiosCommander.acknowledge(this.account, this.host,
				this.service, ackText,
				PreferenceManager.getDefaultSharedPreferences(this),
					notify);
	}

	@Override
	protected void removeAcknowledge() {
		NagiosCommander.removeAcknowledge(this.account,
				this.host, this.service,
				PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	protected void recheck() {
		// setTime after the roll resets the calendar to the current moment, so the recheck time
		// sent is the present; formatISO is passed on to NagiosCommander.
		GregorianCalendar nextCheck = new GregorianCalendar();
		nextCheck.roll(Calendar.YEAR, -1);
		nextCheck.setTime(new Date());

		NagiosCommander.recheck(this.account, this.host,
				this.service, nextCheck.getTime(),
				PreferenceManager.getDefaultSharedPreferences(this), this.formatISO);
	}

}
