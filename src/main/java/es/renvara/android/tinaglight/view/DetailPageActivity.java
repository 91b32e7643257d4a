/*
 * Abstract base for the detail screens: subclasses supply the data display, refresh, commenting
 * and acknowledge operations, and this class wires them to the options menu, dialogs, broadcasts
 * and progress bars. onCreate builds a handler bound to the UI thread, registers a receiver for
 * three broadcast actions and starts a CommentChangeObserver. Actions that change server state
 * call postComment, acknowledge or removeAcknowledge, then waitForCommentChange, which shows a
 * progress bar and passes the current comment count to the observer's child handler. A message
 * sent through sendRefreshMessage later redraws the data, syncs the menu and hides both progress
 * bars. onDestroy undoes onCreate by quitting the observer's looper and unregistering the
 * receiver.
 */
package es.renvara.android.tinaglight.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.view.config.ConfigurationActivity;
import es.renvara.android.tinaglight.view.help.HelpActivity;
import es.renvara.android.tinaglight.view.log.NotificationLogActivity;
import es.renvara.android.tinaglight.view.log.ULog;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DetailPageActivity extends BaseActivity {
	/**
	 * Consecutive ids from Menu.FIRST keep every item distinct, so onOptionsItemSelected can
	 * switch on them.
	 */
	private static final int MENU_CONFIG = Menu.FIRST + 0;
	private static final int MENU_REFRESH = Menu.FIRST + 1;
	private static final int MENU_HELP = Menu.FIRST + 2;
	private static final int MENU_LOG = Menu.FIRST + 3;
	private static final int MENU_ADD_COMMENT = Menu.FIRST + 4;
	private static final int MENU_ACKNOWLEDGE = Menu.FIRST + 5;
	private static final int MENU_REMOVE_ACK = Menu.FIRST + 6;
	/**
	 * Holds whichever dialog was opened last, the comment dialog or the acknowledge dialog; their
	 * button listeners read the view and cancel it through this field.
	 */
	private Dialog dialog;
	
	/**
	 * Created in onCreate without a looper argument, so it runs handleMessage on the UI thread
	 * whatever thread sends to it.
	 */
	private Handler mainHandler;
	private CommentChangeObserver commentObserver;
	private NagUpdateReceiver receiver;
	
	/**
	 * When non-null, it takes over host and service change broadcasts in place of show() and
	 * updateMenu().
	 */
	private CommentChangeObserver refreshListener;
	/**
	 * Set only by checkIfIsIsoFormat and left for subclasses to read.
	 */
	protected boolean formatISO = false;
	
	
	/**
	 * INTENT_EXTRA_CHANGED redraws only the graphs; the other two registered actions reload the
	 * whole page, or go to refreshListener if one is set.
	 */
	class NagUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("es.renvara.android.tinaglight.INTENT_EXTRA_CHANGED")) {
				showGraphs();
			} else
			if (refreshListener != null) {
				refreshListener.onRefresh();
			} else {
				show();
				updateMenu();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any message, whatever its content, triggers the same redraw, so callers only need
		// sendRefreshMessage.
		mainHandler = new Handler() {
			public void handleMessage(Message msg) {
				showData();
				updateMenu();
				hideProgressBarSettings();
				hideProgressBarComments();
			}
		};
		
		// The filter must list the action that NagUpdateReceiver tests for, or that branch could
		// never run.
		IntentFilter filter = new IntentFilter ("es.renvara.android.tinaglight.HOST_CHANGED");
        filter.addAction("es.renvara.android.tinaglight.SERVICE_CHANGED");
        filter.addAction("es.renvara.android.tinaglight.INTENT_EXTRA_CHANGED");
        receiver = new NagUpdateReceiver ();
        registerReceiver(receiver, filter);
        
        // Must be started before waitForCommentChange or waitForStatusChange is used, because both
        // talk to it.
        commentObserver = new CommentChangeObserver (this);
        commentObserver.start();
	}
	
	@Override
	protected void onDestroy() {
		// Quitting the looper ends the observer's message loop; unregistering matches the
		// registerReceiver call in onCreate.
		commentObserver.getChildHandler().getLooper().quit();
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem itemRefresh = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getString (R.string.refresh));
		itemRefresh.setIcon(android.R.drawable.ic_menu_revert);
		itemRefresh.setShortcut('0', 'r');

		MenuItem itemAdd = menu.add(Menu.NONE, MENU_ADD_COMMENT, Menu.NONE, getString (R.string.addComment));
		itemAdd.setIcon(R.drawable.comment);
		itemAdd.setShortcut('1', 'a');

		MenuItem itemConfig = menu.add(Menu.NONE, MENU_CONFIG, Menu.NONE, getString (R.string.config));
		itemConfig.setIcon(android.R.drawable.ic_menu_preferences);
		itemConfig.setShortcut('0', 'c');
		
		MenuItem itemLog = menu.add(Menu.NONE, MENU_LOG, Menu.NONE, getString (R.string.log));
		itemLog.setIcon(R.drawable.log);
		itemLog.setShortcut('3', 'l');

		MenuItem itemHelp = menu.add(Menu.NONE, MENU_HELP, Menu.NONE, getString (R.string.help));
		itemHelp.setIcon(android.R.drawable.ic_menu_help);
		itemHelp.setShortcut('2', 'h');
		
		// Kept in fields so updateMenu can change visibility later; both stay null until the menu
		// is first created.
		itemAck = menu.add(Menu.NONE, MENU_ACKNOWLEDGE, Menu.NONE, getString (R.string.acknowledge));
		itemAck.setIcon(R.drawable.menuack);
		itemAck.setShortcut('4', 'a');
		// Visibility is decided by the subclass at creation and refreshed by updateMenu after each
		// data change.
		itemAck.setVisible(ackEnabled());
		
		itemUnAck = menu.add(Menu.NONE, MENU_REMOVE_ACK, Menu.NONE, getString (R.string.removeAck));
		itemUnAck.setIcon(R.drawable.menuack);
		itemUnAck.setShortcut('5', 'r');
		itemUnAck.setVisible(removeAckEnabled());
		return true;
	}
	
	protected void updateMenu () {
		// The layout may or may not have an acknowledge button; when present it is hidden with
		// GONE, so it takes no space.
		View v = findViewById(R.id.buttonAck);
		if (v != null) v.setVisibility(ackEnabled() ? View.VISIBLE : View.GONE);
		if (itemAck != null) itemAck.setVisible(ackEnabled());
		if (itemUnAck != null) itemUnAck.setVisible(removeAckEnabled());
	}
	
	
	protected abstract void show();
	protected abstract void showData();
	protected abstract void showGraphs();
	
	
	protected abstract void refresh (int delay);
	protected abstract void postComment(String comment);
	
	protected abstract int getCommentCount();
	protected abstract boolean getStatus(int index);
	
	protected abstract boolean ackEnabled();
	protected abstract boolean removeAckEnabled();
	protected abstract void removeAcknowledge ();
	protected abstract void acknowledge (String comment,boolean notification);
	
    /**
     * Null before onCreateOptionsMenu runs, which is why updateMenu checks them.
     */
    MenuItem itemAck;
    MenuItem itemUnAck;
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
			case MENU_CONFIG:
				Intent myIntent = new Intent(this, ConfigurationActivity.class);
		        // Request code 0 is shared by every screen started from this menu.
		        startActivityForResult(myIntent, 0);
		        break;
			case MENU_REFRESH:
				refresh(0);
				break;
			case MENU_LOG:
				myIntent = new Intent(this, NotificationLogActivity.class);
		        startActivityForResult(myIntent, 0);
		        break;
			case MENU_HELP:
				myIntent = new Intent(this, HelpActivity.class);
		        startActivityForResult(myIntent, 0);
		        break;
			case MENU_ADD_COMMENT:
				// A new Dialog is built on every selection rather than reused.
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_addcomment);
				dialog.setTitle(R.string.addComment);
				dialog.show();
				Button buttonPost = (Button) dialog.findViewById(R.id.buttonPost);
				buttonPost.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EditText edit = (EditText )dialog.findViewById(R.id.comment);
						
						String comment = edit.getText().toString();						
						// The comment is posted first and the observer is then given the count
						// read after that call.
						postComment(comment);
						waitForCommentChange();
						dialog.cancel();
						}
				});
				Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});				
		        break;
		    case MENU_ACKNOWLEDGE:
		    	// Opens the same dialog as the layout button; the View argument is unused, so null
		    	// is passed.
		    	onAck(null);
		    	break;
		    case MENU_REMOVE_ACK:
		    	removeAcknowledge();
		    	waitForCommentChange();
		    	break;
			// Unknown ids return false so the framework may handle them elsewhere.
			default: return false;
		}
		return true;
	}
	
	protected void sendRefreshMessage () {
		// Safe to call from a background thread, because the handler delivers the work to the UI
		// thread.
		Message toMain=mainHandler.obtainMessage();
        mainHandler.sendMessage(toMain);
	}

	protected void waitForCommentChange () {
		showProgressBarComments();
		int count = getCommentCount();
		
		// The count is boxed into msg.obj as an Integer for the observer to compare against later
		// values.
		Message msg = commentObserver.getChildHandler().obtainMessage();
		msg.obj = count;
		commentObserver.getChildHandler().sendMessage(msg);
	}
	
	/**
	 * Sends the status of the given setting as it is now, so the observer can see when it
	 * changes.
	 */
	protected void waitForStatusChange(int index) {
		showProgressBarSettings();
		boolean currentStatus = getStatus(index);
		commentObserver.waitForStatusChange(index,currentStatus);
	}
	
	protected void waitForUnAckChange () {
		// Unlike the other two wait methods, this shows no progress bar.
		commentObserver.waitForUnAckChange();
	}
	
    protected void hideProgressBarComments () {
    	// INVISIBLE keeps the bar's space in the layout, so the page does not shift when it hides;
    	// a missing bar is ignored.
    	View v = findViewById(R.id.progressComments);
		if (v!= null) v.setVisibility(View.INVISIBLE);
    }
    
    protected void hideProgressBarSettings () {
    	View v = findViewById(R.id.progressSettings);
		if (v!= null) v.setVisibility(View.INVISIBLE);
    }
    
    protected void showCommandFailDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.actionFailed));
		ULog.error(getString(R.string.actionFailed));
        // Not cancelable, so the back key does not dismiss it; only the close button does.
        builder.setCancelable(false)
               .setPositiveButton(this.getString(R.string.close), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

	protected void showProgressBarComments () {
    	View v = findViewById(R.id.progressComments);
		if (v!= null) v.setVisibility(View.VISIBLE);
    }
	
	protected void showProgressBarSettings () {
    	View v = findViewById(R.id.progressSettings);
		if (v!= null) v.setVisibility(View.VISIBLE);
    }
	
	public void setCommentObserver(CommentChangeObserver commentObserver) {
		// onDestroy quits the looper of whatever observer is stored here at that time.
		this.commentObserver = commentObserver;
	}
	
	public CommentChangeObserver getCommentObserver() {
		return commentObserver;
	}
	
	public void setRefreshListener(CommentChangeObserver refreshListener) {
		this.refreshListener = refreshListener;
	}
	
	public CommentChangeObserver getRefreshListener() {
		return refreshListener;
	}
	
	public void onRecheck (View v) {
		// Public and taking a View, as a layout's android:onClick handler must; the 5 is passed
		// unchanged to the subclass as the refresh delay.
		recheck();
		refresh(5);
	}

	public void onClickConfig (View v) {
		Intent intent = new Intent(this, ConfigurationActivity.class);
        // Started without a result request, unlike the menu entry for the same screen.
        startActivity(intent);
	}
	
	protected abstract void recheck();
	
    /**
     * Sets formatISO to true only when s parses as yyyy-MM-dd HH:mm:ss and formats back to the
     * identical string; for example "2020-01-05 10:00:00" sets it, while text that parses but
     * formats differently, or does not parse at all, leaves false.
     */
    protected void checkIfIsIsoFormat (String s){
    	try {
        	// The format is lenient by default, so "2020-13-05 10:00:00" parses as January 2021
        	// and formats differently; trailing text after a valid date is also dropped by parse,
        	// so the round-trip comparison rejects both.
        	SimpleDateFormat sdfISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date d = sdfISO.parse(s);
	        Log.d("TiNag","Date ["+s+"]");
	        Log.d("TiNag","D US ["+sdfISO.format(d)+"]");
	        if (sdfISO.format(d).equals(s)) {
	        	formatISO = true;
	        	Log.d("TiNag","Date is US");
	        }
	        else {
	        	Log.d("TiNag","Date is DE");
	        	formatISO = false;
	        }
		} catch (Exception e) {
			// Catches ParseException for text that does not parse and NullPointerException for a
			// null string.
			formatISO = false;
		}

    }
    
    public void onAck (View v) {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_ack);
		dialog.setTitle(R.string.acknowledge);
		
		// The stored default text, if any, prefills the comment so the user can post it unchanged.
		String defText = PreferenceManager.getDefaultSharedPreferences(this).getString("defaultAck", null);
		EditText edit = (EditText )dialog.findViewById(R.id.comment);
		if (defText != null) edit.setText(defText);
		
		dialog.show();
		Button buttonPost = (Button) dialog.findViewById(R.id.buttonPost);
		buttonPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText edit = (EditText )dialog.findViewById(R.id.comment);
				
				String comment = edit.getText().toString();
				CheckBox check = (CheckBox) dialog.findViewById(R.id.checkNotify);
				// The notify checkbox state goes through as the notification flag.
				acknowledge(comment,check.isChecked());
				waitForCommentChange();
				dialog.cancel();
				}
		});
		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
    }
}
