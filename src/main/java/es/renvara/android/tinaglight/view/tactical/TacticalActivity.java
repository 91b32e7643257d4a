/*
 * Shows one swipeable page per monitoring account in a PageSlider. Each page is either a summary
 * of host and service counts or a status message while the account has no data. The page index
 * doubles as the account index, so click handlers, menu actions and broadcasts all use
 * paginator.getCurrentScreen() to say which account is meant. Pages are built from DataHelper's
 * singleton data by setupAllViews, which rebuilds every page, or by refreshView, which reuses the
 * pages cached in viewList. A NagUpdateReceiver registered in onResume and unregistered in onPause
 * chooses between those two paths by broadcast action.
 */
package es.renvara.android.tinaglight.view.tactical;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.model.AccountError;
import es.renvara.android.tinaglight.model.AccountStatus;
import es.renvara.android.tinaglight.model.HostStatistics;
import es.renvara.android.tinaglight.model.HostStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.ServiceStatitics;
import es.renvara.android.tinaglight.model.ServiceStatus;
import es.renvara.android.tinaglight.view.BaseActivity;
import es.renvara.android.tinaglight.view.HealthBar;
import es.renvara.android.tinaglight.view.PageSlider;
import es.renvara.android.tinaglight.view.TitleView;
import es.renvara.android.tinaglight.view.config.AccountConfigurationActivity;
import es.renvara.android.tinaglight.view.config.ConfigurationActivity;
import es.renvara.android.tinaglight.view.help.HelpActivity;
import es.renvara.android.tinaglight.view.host.HostListActivity;
import es.renvara.android.tinaglight.view.log.NotificationLogActivity;
import es.renvara.android.tinaglight.view.service.ServiceListActivity;

import java.util.Hashtable;

public class TacticalActivity extends BaseActivity implements PageSlider.OnScreenSwitchListener
{
   /**
    * Created anew on every onResume and unregistered in onPause, so registration and
    * unregistration stay paired one to one.
    */
   private NagUpdateReceiver updateReceiver;
   /**
    * Maps account index to the page view currently added to the paginator for that account; it is
    * replaced by an empty table whenever setupAllViews rebuilds the pages.
    */
   private Hashtable<Integer, View> viewList;
   private MenuItem itemConfig, itemHelp, itemRefresh;
   /**
    * Menu item ids are consecutive offsets from Menu.FIRST and are matched in
    * onOptionsItemSelected.
    */
   private static final int MENU_CONFIG = Menu.FIRST;
   private static final int MENU_REFRESH = Menu.FIRST + 1;
   private static final int MENU_HELP = Menu.FIRST + 2;
   private static final int MENU_LOG = Menu.FIRST + 3;
   private PageSlider paginator;

   /**
    * The visible page is the active account, because setupTacticalView adds each page at its
    * account's index.
    */
   @Override
   protected int getActiveAccountIndex()
   {
      return paginator.getCurrentScreen();
   }

   /**
    * An account with a certificate error opens the general configuration screen; any other account
    * opens its own settings, identified by the "index" extra rather than the "account" key used
    * elsewhere.
    */
   public void onClickConfig(final View view)
   {
      NagiosAccount account = DataHelper.getInstance().getAccount(paginator.getCurrentScreen());
      if (account.getError() == AccountError.CERTIFICATE_ERROR)
      {
         Intent intent = new Intent(this, ConfigurationActivity.class);
         startActivity(intent);
      }
      else
      {
         Intent intent = new Intent(this, AccountConfigurationActivity.class);
         intent.putExtra("index", paginator.getCurrentScreen());
         startActivity(intent);
      }
   }

   /**
    * Opens the unfiltered host list for the visible account; the handlers below differ only in the
    * filter extra.
    */
   public void onClickHosts(final View view)
   {
      Intent myIntent = new Intent(this, HostListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      startActivityForResult(myIntent, 0);
   }

   public void onClickHostsDown(final View view)
   {
      Intent myIntent = new Intent(this, HostListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      // Filters travel as enum ordinals, so reordering the HostStatus or ServiceStatus constants
      // changes the number sent.
      myIntent.putExtra("filter", HostStatus.DOWN.ordinal());
      startActivityForResult(myIntent, 0);
   }

   public void onClickHostsUp(final View view)
   {
      Intent myIntent = new Intent(this, HostListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      myIntent.putExtra("filter", HostStatus.UP.ordinal());
      startActivityForResult(myIntent, 0);
   }

   public void onClickHostsUnreachable(final View view)
   {
      Intent myIntent = new Intent(this, HostListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      myIntent.putExtra("filter", HostStatus.UNREACHABLE.ordinal());
      startActivityForResult(myIntent, 0);
   }

   public void onClickHostsPending(final View view)
   {
      Intent myIntent = new Intent(this, HostListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      myIntent.putExtra("filter", HostStatus.PENDING.ordinal());
      startActivityForResult(myIntent, 0);
   }

   /**
    * Same pattern as the host handlers, but for the service list with ServiceStatus filters.
    */
   public void onClickServices(final View view)
   {
      Intent myIntent = new Intent(this, ServiceListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      startActivityForResult(myIntent, 0);
   }

   public void onClickServicesCritical(final View view)
   {
      Intent myIntent = new Intent(this, ServiceListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      myIntent.putExtra("filter", ServiceStatus.CRITICAL.ordinal());
      startActivityForResult(myIntent, 0);
   }

   public void onClickServicesOk(final View view)
   {
      Intent myIntent = new Intent(this, ServiceListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      myIntent.putExtra("filter", ServiceStatus.OK.ordinal());
      startActivityForResult(myIntent, 0);
   }

   public void onClickServicesWarning(final View view)
   {
      Intent myIntent = new Intent(this, ServiceListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      myIntent.putExtra("filter", ServiceStatus.WARN.ordinal());
      startActivityForResult(myIntent, 0);
   }

   public void onClickServicesPending(final View view)
   {
      Intent myIntent = new Intent(this, ServiceListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      myIntent.putExtra("filter", ServiceStatus.PENDING.ordinal());
      startActivityForResult(myIntent, 0);
   }

   public void onClickServicesUnknown(final View view)
   {
      Intent myIntent = new Intent(this, ServiceListActivity.class);
      myIntent.putExtra("account", paginator.getCurrentScreen());
      myIntent.putExtra("filter", ServiceStatus.UNKNOWN.ordinal());
      startActivityForResult(myIntent, 0);
   }

   /**
    * Called when the activity is first created.
    */
   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The paginator is the whole content view; setupAllViews must fill it before
      // setCurrentScreen can select a page.
      paginator = new PageSlider(this);
      paginator.setOnScreenSwitchListener(this);
      setContentView(paginator);
      setupAllViews();
      // redirect to the active account - when normal start
      if (getIntent().getExtras() != null)
      {
         // A launch intent that carries extras without "account" falls back to the first account,
         // index 0.
         int accountIndex = getIntent().getExtras().getInt("account", 0);
         Log.i("TiNag", "show account " + accountIndex);
         paginator.setCurrentScreen(accountIndex, false);
      }
      // redirect to other screen choosen via the preferences
      String startScreen = PreferenceManager.getDefaultSharedPreferences(this).getString("welcomeScreen",
            "tactical");
      // The start-screen choice is read after the account jump, so the list opened below receives
      // the account from the launch intent. A value of "tactical" keeps this screen in front.
      if (!startScreen.equals("tactical"))
      {
         Intent myIntent = null;
         if (startScreen.equals("hosts"))
         {
            myIntent = new Intent(this, HostListActivity.class);
         }
         else if (startScreen.equals("hosts_faulty"))
         {
            myIntent = new Intent(this, HostListActivity.class);
            myIntent.putExtra("filter", HostStatus.FAULTY.ordinal());
         }
         else if (startScreen.equals("hosts_down"))
         {
            myIntent = new Intent(this, HostListActivity.class);
            myIntent.putExtra("filter", HostStatus.DOWN.ordinal());
         }
         else if (startScreen.equals("services"))
         {
            myIntent = new Intent(this, ServiceListActivity.class);
         }
         else if (startScreen.equals("services_faulty"))
         {
            myIntent = new Intent(this, ServiceListActivity.class);
            myIntent.putExtra("filter", ServiceStatus.FAULTY.ordinal());
         }
         else if (startScreen.equals("services_crit"))
         {
            myIntent = new Intent(this, ServiceListActivity.class);
            myIntent.putExtra("filter", ServiceStatus.CRITICAL.ordinal());
         }
         // The list screen gets the account that is currently selected, which is 0 unless the
         // launch intent chose another one.
         myIntent.putExtra("account", paginator.getCurrentScreen());
         startActivityForResult(myIntent, 0);
      }
      // The flag is false until showWelcome stores true, so the dialog appears on the first launch
      // only.
      boolean welcomeShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("welcome", false);
      if (!welcomeShown)
      {
         showWelcome();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      super.onCreateOptionsMenu(menu);
      // Each item gets a numeric and an alphabetic shortcut, for example '0' or 'c' for
      // configuration.
      itemConfig = menu.add(Menu.NONE, MENU_CONFIG, Menu.NONE, getString(R.string.config));
      itemConfig.setIcon(android.R.drawable.ic_menu_preferences);
      itemConfig.setShortcut('0', 'c');
      itemRefresh = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getString(R.string.refresh));
      itemRefresh.setIcon(android.R.drawable.ic_menu_revert);
      itemRefresh.setShortcut('1', 'r');
      itemHelp = menu.add(Menu.NONE, MENU_HELP, Menu.NONE, getString(R.string.help));
      itemHelp.setIcon(android.R.drawable.ic_menu_help);
      itemHelp.setShortcut('2', 'h');
      MenuItem itemLog = menu.add(Menu.NONE, MENU_LOG, Menu.NONE, getString(R.string.log));
      itemLog.setIcon(R.drawable.log);
      itemLog.setShortcut('3', 'l');
      return true;
   }

   @Override
   public boolean onKeyDown(final int keyCode, final KeyEvent event)
   {
      // Left and right arrow keys page between accounts, clamped to the first and last page. The
      // key still goes to the superclass afterwards.
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
         if (paginator.getCurrentScreen() > 0)
            paginator.setCurrentScreen(paginator.getCurrentScreen() - 1, true);
      if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
         if (paginator.getCurrentScreen() < paginator.getChildCount() - 1)
            paginator.setCurrentScreen(paginator.getCurrentScreen() + 1, true);
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      boolean result = true;
      // The superclass result is ignored; only the ids handled here decide the return value.
      super.onOptionsItemSelected(item);
      switch (item.getItemId())
      {
      case TacticalActivity.MENU_CONFIG:
         Intent myIntent = new Intent(this, ConfigurationActivity.class);
         startActivityForResult(myIntent, 0);
         break;
      case TacticalActivity.MENU_REFRESH:
         // Asks broadcast receivers to refresh, with the visible account's index in the "account"
         // extra.
         Intent intent = new Intent("es.renvara.android.tinaglight.REFRESH_ALL");
         intent.putExtra("account", paginator.getCurrentScreen());
         sendBroadcast(intent);
         break;
      case TacticalActivity.MENU_HELP:
         Intent myIntentHelp = new Intent(this, HelpActivity.class);
         startActivityForResult(myIntentHelp, 0);
         break;
      case TacticalActivity.MENU_LOG:
         Intent logIntent = new Intent(this, NotificationLogActivity.class);
         startActivityForResult(logIntent, 0);
         break;
      // Unknown ids return false, so other handlers can still process the item.
      default:
         result = false;
         break;
      }
      return result;
   }

   @Override
   protected void onPause()
   {
      Log.d("TiNag", "TacticalActivity::onPause()");
      // Stops list-change broadcasts from rebuilding views while the activity is not in front.
      unregisterReceiver(updateReceiver);
      super.onPause();
   }

   @Override
   protected void onResume()
   {
      // If the theme has changed since the last run, the activity finishes and starts again with
      // its own intent. setLastTheme records the theme so the new instance does not restart again.
      setTheme();
      if (themeChanged())
      {
         Intent intent = getIntent();
         finish();
         setLastTheme();
         startActivity(intent);
      }
      // The first three actions lead to refreshView; ACCOUNT_CONFIG_CHANGE leads to a full
      // rebuild, as decided in NagUpdateReceiver.
      IntentFilter filter = new IntentFilter("es.renvara.android.tinaglight.TACTICAL_CHANGED");
      filter.addAction("es.renvara.android.tinaglight.HOSTLIST_CHANGED");
      filter.addAction("es.renvara.android.tinaglight.SERVICELIST_CHANGED");
      filter.addAction("es.renvara.android.tinaglight.ACCOUNT_CONFIG_CHANGE");
      updateReceiver = new NagUpdateReceiver();
      registerReceiver(updateReceiver, filter);
      // The interval preference is stored as a string, default "5", and is parsed here. When it is
      // 0, a one-off REFRESH broadcast for the visible account is sent on each resume.
      int interval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("interval", "5"))
            .intValue();
      if (interval == 0)
      {
         Intent refreshIntent = new Intent("es.renvara.android.tinaglight.REFRESH");
         refreshIntent.putExtra("account", paginator.getCurrentScreen());
         sendBroadcast(refreshIntent);
      }
      Log.d("TiNag", "TacticalActivity::onResume() refreshing");
      // Pages are rebuilt on every resume, so account changes made in other screens show up when
      // the user returns.
      setupAllViews();
      super.onResume();
   }

   /**
    * Updates the existing pages in place, by index from 0 up to the account count, and creates a
    * page only where viewList has none for that index.
    */
   protected void refreshView()
   {
      for(int ctr = 0; ctr < DataHelper.getInstance().getAccountList().size(); ctr++)
      {
         NagiosAccount account = DataHelper.getInstance().getAccount(ctr);
         setupTacticalView(account);
      }
   }

   /**
    * fetch all views from all accounts
    */
   protected void setupAllViews()
   {
      // Removes every page and clears the cache first, so accounts that no longer exist leave no
      // page behind.
      paginator.removeAllViews();
      viewList = new Hashtable<Integer, View>();
      for (NagiosAccount account : DataHelper.getInstance().getAccountList())
      {
         setupTacticalView(account);
      }
      // when the last account index is removed.
      if (paginator.getCurrentScreen() >= DataHelper.getInstance().getAccountList().size())
         paginator.setCurrentScreen(0, false);
   }

   /**
    * fetch view for one account
    */
   protected void setupTacticalView(NagiosAccount account)
   {
      // A null account is only logged, and no page is created for it.
      if (account == null)
      {
         Log.e("TiNag", "TacticalActivity::setupTacticalView() NULL account");
      }
      else
      {
         Log.i("TiNag", "TacticalActivity::setupTacticalView() Account is in status: " + account.getStatus().name());
         // Only an OK status counts as having data; UNKNOWN and error states both use the message
         // layout.
         boolean gotData = false;
         if (account.getStatus() == AccountStatus.OK)
            gotData = true;
         // The view id holds the layout resource id it was inflated from. A cached page whose
         // layout does not match the current status is removed and inflated again.
         View view = viewList.get(account.getIndex());
         LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // we have a view but it is not the one to be displayed
         if (view != null && ((gotData && view.getId() != R.layout.activity_tactical)
               || (!gotData && view.getId() != R.layout.activity_message)))
         {
            paginator.removeView(view);
            view = null;
            Log.d("TiNag", "TacticalActivity::setupTacticalView() view removed");
         }
         if (view == null)
         {
            if (gotData)
            {
               view = inflater.inflate(R.layout.activity_tactical, null);
               // Tags the view with its layout id so the next pass can tell which layout it holds.
               view.setId(R.layout.activity_tactical);
               Log.d("TiNag", "TacticalActivity::setupTacticalView() view tactical created");
               showAd((ViewGroup) view);
            }
            else
            {
               view = inflater.inflate(R.layout.activity_message, null);
               view.setId(R.layout.activity_message);
               Log.d("TiNag", "TacticalActivity::setupTacticalView() view message created");
            }
            // Inserting at the account index keeps page position and account index equal, which
            // getActiveAccountIndex and every click handler rely on.
            paginator.addView(view, account.getIndex());
            viewList.put(account.getIndex(), view);
         }
         // After this point the view is either the data layout or the message layout, and it is
         // filled according to which one it is.
         if (view.getId() == R.layout.activity_tactical)
            setupTacticalViewData(view, account);
         if (view.getId() == R.layout.activity_message)
         {
            // UNKNOWN shows a pending text with a progress bar and hides the setup button. An
            // error status hides the progress bar, shows the button, and uses the message string
            // that belongs to the error.
            if (account.getStatus() == AccountStatus.UNKNOWN)
            {
               setViewValue(view, R.id.message, R.string.pending);
               ((ProgressBar) view.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
               ((Button) view.findViewById(R.id.accountSetup)).setVisibility(View.GONE);
            }
            else if (account.getStatus() == AccountStatus.OK)
            {
               setViewValue(view, R.id.message, "This should not appear ...");
            }
            else
            {
               ((ProgressBar) view.findViewById(R.id.progressBar)).setVisibility(View.GONE);
               ((Button) view.findViewById(R.id.accountSetup)).setVisibility(View.VISIBLE);
               setViewValue(view, R.id.message, account.getError().getStringId());
            }
         }
         // Arrows show where neighbours exist. For example, with three accounts, index 0 shows
         // only a right arrow, index 1 shows both, and index 2 shows only a left arrow.
         boolean left = (account.getIndex() > 0);
         boolean right = (account.getIndex() < DataHelper.getInstance().getAccountList().size() - 1);
         setTitleBar(view, account.getAccountname(), getString(R.string.tacticalOverview));
         TitleView titleView = (TitleView) view.findViewById(R.id.titleBar);
         if (left)
            titleView.showLeftArrow();
         if (right)
            titleView.showRightArrow();
      }
   }

   /**
    * Looks up statistics by account name, not index. Missing statistics leave that half of the
    * page unchanged and are only logged.
    */
   protected void setupTacticalViewData(View view, NagiosAccount account)
   {
      HostStatistics hostStats = DataHelper.getInstance().getHostStatisticsList()
            .get(account.getAccountname());
      if (hostStats != null)
      {
         // When some hosts are acknowledged, the acknowledged count is appended in brackets; 3
         // down with 1 acknowledged displays "3 (1)".
         String down = "" + hostStats.getDown();
         if (hostStats.getDownAck() > 0)
         {
            down += " (" + hostStats.getDownAck() + ")";
         }
         setViewValue(view, R.id.hostsDown, down);
         String un = "" + hostStats.getUnreachable();
         if (hostStats.getUnreachableAck() > 0)
         {
            un += " (" + hostStats.getUnreachableAck() + ")";
         }
         setViewValue(view, R.id.hostsUnreachable, un);
         setViewValue(view, R.id.hostsUp, "" + hostStats.getUp());
         setViewValue(view, R.id.hostsPending, "" + hostStats.getPending());
         HealthBar barHost = (HealthBar) view.findViewById(R.id.hostHealth);
         // Health is the share of hosts that are up; 8 up out of a total of 10 gives 0.8.
         if (barHost != null)
            barHost.setHealth((float) hostStats.getUp() / hostStats.total());
      }
      else
         Log.d("TiNag", "TacticalActivity::setupTacticalView() no stasts for [" + account.getAccountname() + "]");
      ServiceStatitics serviceStats = DataHelper.getInstance().getServiceStatisticsList()
            .get(account.getAccountname());
      if (serviceStats != null)
      {
         Log.d("TiNag", "TacticalActivity::setupTacticalView() showing service stats [" + account.getAccountname()
               + "]");
         // Only the critical count gets the acknowledged suffix; the other service counts are
         // shown bare.
         String crit = "" + serviceStats.getCritical();
         if (serviceStats.getCriticalAck() > 0)
         {
            crit += " (" + serviceStats.getCriticalAck() + ")";
         }
         setViewValue(view, R.id.servicesCritical, crit);
         setViewValue(view, R.id.servicesWarning, "" + serviceStats.getWarning());
         setViewValue(view, R.id.servicesUnknown, "" + serviceStats.getUnknown());
         setViewValue(view, R.id.servicesOk, "" + serviceStats.getOk());
         setViewValue(view, R.id.servicesPending, "" + serviceStats.getPending());
         HealthBar barService = (HealthBar) view.findViewById(R.id.serviceHealth);
         // OK and pending services both count as healthy; 40 OK plus 5 pending out of 50 gives
         // 0.9.
         if (barService != null)
            barService.setHealth((float) (serviceStats.getOk() + serviceStats.getPending()) / serviceStats.total());
      }
      else
         Log.d("TiNag", "TacticalActivity::setupTacticalView() no service stats for [" + account.getAccountname()
               + "]");
   }

   /**
    * Page switches need no action here, because the current page is read directly from the
    * paginator whenever it is needed.
    */
   @Override
   public void onScreenSwitched(int screen)
   {
   }

   protected void showWelcome()
   {
      // The flag is committed before the dialog opens, so the welcome is not shown again even if
      // the dialog is never closed with its button.
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putBoolean("welcome", true);
      editor.commit();
      final Dialog dialog = new Dialog(this);
      dialog.setContentView(R.layout.dialog_welcome);
      dialog.setTitle(R.string.welcomeText);
      Button buttonClose = (Button) dialog.findViewById(R.id.buttonClose);
      buttonClose.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            dialog.dismiss();
         }
      });
      dialog.show();
   }

   /**
    * Inner class, so it can call refreshView and setupAllViews on the enclosing activity.
    */
   class NagUpdateReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         Log.d("TiNag", "NagUpdateReceiver:onReceive() update message from service [" + intent.getAction() + "]");
         // Data changes update the existing pages in place, keeping the cached views.
         if (intent.getAction().equals("es.renvara.android.tinaglight.TACTICAL_CHANGED")
               || intent.getAction().equals("es.renvara.android.tinaglight.HOSTLIST_CHANGED")
               || intent.getAction().equals("es.renvara.android.tinaglight.SERVICELIST_CHANGED"))
         {
            Log.i("TiNag", "NagUpdateReceiver:onReceive() refreshing");
            refreshView();
         }
         // Account configuration changes can add or remove accounts, so all pages are rebuilt and
         // the current page is reset to 0 if its index no longer exists.
         if (intent.getAction().equals("es.renvara.android.tinaglight.ACCOUNT_CONFIG_CHANGE"))
         {
            Log.i("TiNag", "NagUpdateReceiver:onReceive() got ACC");
            setupAllViews();
         }
      }
   }
}
