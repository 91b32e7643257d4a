/*
 * Process-wide store of monitoring data. It holds a list of accounts with a matching name-keyed
 * map, plus per-account host lists, host and service statistics and performance data, each keyed
 * by account name. initInstance must run before getInstance returns anything but null. Accounts
 * are loaded from and saved to SharedPreferences under keys ending in each account's index, so an
 * account's index must match its list position. The recalc methods rebuild statistics from the
 * host lists in place, and saveTiNagState and isTiNagStatusAcknowledged compare current critical
 * and down counts with a stored snapshot.
 */
package es.renvara.android.tinaglight.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import es.renvara.android.tinaglight.TiNagApplication;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.HostStatistics;
import es.renvara.android.tinaglight.model.HostStatus;
import es.renvara.android.tinaglight.model.MonitoringPerformance;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.ServiceStatitics;
import es.renvara.android.tinaglight.model.ServiceStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class DataHelper {

    /**
     * Name lookup for the same account objects held in accountList. A duplicate name overwrites
     * the earlier entry here, while both accounts stay in the list.
     */
    private final Hashtable<String, NagiosAccount> accountListIndex = new Hashtable<String, NagiosAccount>();
    private final ArrayList<NagiosAccount> accountList = new ArrayList<NagiosAccount>();

    /**
     * Hashtable rejects null keys and values, so every put into these tables needs a non-null
     * account name and a non-null value.
     */
    private Hashtable<String, MonitoringPerformance> monitoringPerfomanceList = new Hashtable<String, MonitoringPerformance>();
    private Hashtable<String, HostStatistics> hostStatisticsList = new Hashtable<String, HostStatistics>();
    private Hashtable<String, ServiceStatitics> serviceStatisticsList = new Hashtable<String, ServiceStatitics>();
    private Hashtable<String, ArrayList<Host>> hostList = new Hashtable<String, ArrayList<Host>>();

    private boolean alarm = false;
    private Date nextRequest = new Date();
    private String shortStatus;
    /**
     * Timestamps of the last tactical, host and service updates, compared by the isUptodate
     * methods. They start as null.
     */
    private Date dateTactical, dateHosts, dateServices;

    private static DataHelper singleton;
    private DataPersistManager persistManager;

    /**
     * Each helper creates its own DataPersistManager; SQLiteOpenHelper opens the database only
     * when one of its methods asks for it.
     */
    private DataHelper(Context context) {
        setPersistManager(new DataPersistManager(context));
    }

    /**
     * Returns null until initInstance has run.
     */
    public static DataHelper getInstance() {

        return singleton;
    }

    public static DataHelper initInstance(final Context context) {

        // Each call builds a new helper, dropping all data the previous one held.
        singleton = new DataHelper(context);

        return singleton;
    }

    public void addAccount(final NagiosAccount account) {

        // The new index is the list size before the add, so with two accounts the new one gets 2,
        // which keeps index equal to position.
        account.setIndex(accountList.size());
        accountList.add(account);
        accountListIndex.put(account.getAccountname(), account);
    }

    public void deleteAccount(final int index) {

        // Removal shifts later accounts down, so their index follows their new position.
        accountListIndex.remove(accountList.remove(index).getAccountname());
        // Example: deleting index 1 of four accounts leaves three, and the accounts that were at 2
        // and 3 get indexes 1 and 2. An out-of-range index throws from ArrayList.remove before the
        // map is touched.
        for (int i = index; i < accountList.size(); i++) {
            accountList.get(i).setIndex(i);
        }
    }

    public void buildAccountList(SharedPreferences prefs) {

        // Both the list and the name map are rebuilt from the stored accounts.
        accountListIndex.clear();
        // The list is cleared too, so every account object is new and indexes start from 0.
        accountList.clear();

        int numberOfAccounts = prefs.getInt("account_number", 0);
        // A count of 0 means no indexed accounts exist yet. The older unindexed hostname, username
        // and password keys are copied into slot 0 under the name default, and account_number
        // becomes 1.
        if (numberOfAccounts == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("account_number", 1);
            editor.putString("accountname-0", "default");
            editor.putString("hostname-0", prefs.getString("hostname", "http://"));
            editor.putString("username-0", prefs.getString("username", null));
            editor.putString("password-0", prefs.getString("password", null));
            // The commit must come before updateAccount, which reads the -0 keys written just
            // above.
            editor.commit();

            NagiosAccount account = new NagiosAccount(true);
            account.setIndex(0);
            updateAccount(account, prefs);
            accountList.add(account);
            accountListIndex.put(account.getAccountname(), account);

        } else {
            // Slots 0 to account_number - 1 are read, so a count of 3 reads the suffixes -0, -1
            // and -2.
            for (int i = 0; i < numberOfAccounts; i++) {
                NagiosAccount account = new NagiosAccount(false);
                account.setIndex(i);
                updateAccount(account, prefs);
                if (accountList.size() <= i) {
                    accountList.add(account);
                } else {
                    accountList.set(i, account);
                }
                accountListIndex.put(account.getAccountname(), account);
            }
        }
    }

    public NagiosAccount getAccount(final int index) {

        NagiosAccount acc = null;

        try {
            acc = accountList.get(index);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TiNagApplication.TAG, "DataHelper::getAccount()", e);
            // Any bad index, negative or too large, falls back to the first account. For example,
            // index 5 with three accounts gives the account at 0; only an empty list gives null.
            acc = (accountList.size() == 0 ? null : accountList.get(0));
        }

        return acc;
    }

    public ArrayList<NagiosAccount> getAccountList() {

        // Returns the live list, so changes made through it skip the index upkeep done in
        // addAccount and deleteAccount.
        return accountList;
    }

    public Host getHost(final NagiosAccount account, final int hostNumber) {

        Host host = null;

        try {
            List<Host> list = getHostList(account);
            // The result is null when the account is null, when it has no host list, or when the
            // number is out of range; in the last case the exception is logged and dropped.
            host = (list == null ? null : list.get(hostNumber));
        } catch (IndexOutOfBoundsException e) {
            Log.e(TiNagApplication.TAG, "DataHelper::getHost()", e);

        }

        return host;
    }

    public Hashtable<String, ArrayList<Host>> getHostList() {

        return hostList;
    }

    public ArrayList<Host> getHostList(final NagiosAccount account) {

        return (account == null ? null : hostList.get(account.getAccountname()));
    }

    public Hashtable<String, HostStatistics> getHostStatisticsList() {

        return hostStatisticsList;
    }

    public Hashtable<String, MonitoringPerformance> getMonitoringPerfomanceList() {

        return monitoringPerfomanceList;
    }

    public Hashtable<String, ServiceStatitics> getServiceStatisticsList() {

        return serviceStatisticsList;
    }

    /**
     * The set...List methods replace a whole table, dropping every account's entry, while the
     * per-account setters replace only one entry.
     */
    public void setHostList(final Hashtable<String, ArrayList<Host>> hostList) {

        this.hostList = hostList;
    }

    public void setHostStatistics(NagiosAccount account, final HostStatistics stats) {

        this.hostStatisticsList.put(account.getAccountname(), stats);
    }

    public void setHostStatisticsList(final Hashtable<String, HostStatistics> hostStatisticsList) {

        this.hostStatisticsList = hostStatisticsList;
    }

    public void setMonitoringPerfomance(NagiosAccount account, final MonitoringPerformance monPerf) {

        monitoringPerfomanceList.put(account.getAccountname(), monPerf);
    }

    public void setMonitoringPerfomanceList(final Hashtable<String, MonitoringPerformance> monitoringPerfomanceList) {

        this.monitoringPerfomanceList = monitoringPerfomanceList;
    }

    public void setServiceStatistics(NagiosAccount account, final ServiceStatitics stats) {

        this.serviceStatisticsList.put(account.getAccountname(), stats);
    }

    public void setServiceStatisticsList(final Hashtable<String, ServiceStatitics> serviceStatisticsList) {

        this.serviceStatisticsList = serviceStatisticsList;
    }

    /**
     * Loads the account's settings from the preferences
     */
    public void updateAccount(final NagiosAccount account, final SharedPreferences prefs) {

        // Keys are the field name plus -index, so index 2 reads hostname-2. A missing string reads
        // as null, and a missing flag gives the NAGIOS type.
        String accountname = prefs.getString("accountname-" + account.getIndex(), null);
        String hostname = prefs.getString("hostname-" + account.getIndex(), null);
        String username = prefs.getString("username-" + account.getIndex(), null);
        String password = prefs.getString("password-" + account.getIndex(), null);
        boolean isIcinga = prefs.getBoolean("isicinga-" + account.getIndex(), false);

        account.setAccountname(accountname);
        account.setHostname(hostname);
        account.setUsername(username);
        account.setPassword(password);
        account.setAccountType(isIcinga ? NagiosAccount.AccountType.ICINGA : NagiosAccount.AccountType.NAGIOS);
    }

    public void setAlarm(final boolean alarm, Context context) {

        Log.i(TiNagApplication.TAG, "SET ALARM: [" + alarm + "]");
        this.alarm = alarm;
    }

    public boolean isAlarm() {

        return alarm;
    }

    public void setNextRequest(final Date nextRequest) {

        this.nextRequest = nextRequest;
    }

    public Date getNextRequest() {

        return nextRequest;
    }

    public void saveAccounts(final SharedPreferences prefs) {

        SharedPreferences.Editor editor = prefs.edit();

        // Each account is written under its own index, so this relies on index matching list
        // position.
        editor.putInt("account_number", accountList.size());
        for (NagiosAccount account : accountList) {

            editor.putString("accountname-" + account.getIndex(), account.getAccountname());
            editor.putString("hostname-" + account.getIndex(), account.getHostname());
            editor.putString("username-" + account.getIndex(), account.getUsername());
            editor.putString("password-" + account.getIndex(), account.getPassword());
            editor.putBoolean("isicinga-" + account.getIndex(), account.getAccountType() == NagiosAccount.AccountType.ICINGA);
        }
        // The slot past the end held the deleted or the last shifted account; a new account added
        // there must not start with its server and login.
        String freed = "-" + accountList.size();
        // Example: deleting one of three accounts leaves size 2, so hostname-2, username-2,
        // password-2 and isicinga-2 are removed.
        editor.remove("hostname" + freed).remove("username" + freed).remove("password" + freed).remove("isicinga" + freed);

        editor.commit();

    }

    public void setShortStatus(final String shortStatus) {

        this.shortStatus = shortStatus;
    }

    public String getShortStatus() {

        return this.shortStatus;
    }

    /**
     * Sums each host's warning count over every account that has a host list; accounts without one
     * add nothing.
     */
    public int getCountWarning() {

        int warnings = 0;
        for (NagiosAccount account : accountList) {

            if (getHostList(account) != null) {
                for (Host h : getHostList(account)) {
                    warnings += h.getCountWarn();
                }
            }
        }

        return warnings;
    }

    /**
     * Each host adds its failure count, plus one if it is DOWN or UNREACHABLE, so a DOWN host with
     * 2 failures adds 3.
     */
    public int getCountError() {

        int errors = 0;
        for (NagiosAccount account : accountList) {

            if (getHostList(account) != null) {
                for (Host h : getHostList(account)) {
                    errors += h.getCountFail();

                    if (h.getStatus() == HostStatus.DOWN || h.getStatus() == HostStatus.UNREACHABLE) {
                        errors++;
                    }
                }
            }
        }

        return errors;
    }

    public void setDateHosts(final Date dateHosts) {

        this.dateHosts = dateHosts;
    }

    public Date getDateHosts() {

        return dateHosts;
    }

    public void setDateTactical(final Date dateTactical) {

        this.dateTactical = dateTactical;
    }

    public Date getDateTactical() {

        return dateTactical;
    }

    public void setDateServices(final Date dateServices) {

        this.dateServices = dateServices;
    }

    public Date getDateServices() {

        return dateServices;
    }

    /**
     * True only if both dates exist and the host update is strictly later than the tactical one;
     * equal timestamps give false.
     */
    public boolean isUptodateHostList() {

        boolean result = false;

        if (dateTactical == null) {
            Log.d(TiNagApplication.TAG, "DataHelper::isUptodateHostList() no tactical date");
        } else {
            if (dateHosts == null) {
                Log.d(TiNagApplication.TAG, "DataHelper::isUptodateHostList() no hosts date");
            } else {
                result = dateHosts.after(dateTactical);
            }
        }

        return result;
    }

    /**
     * Unlike the host check, an equal timestamp counts as up to date here. The result is true when
     * both dates exist and the service date is not before the tactical one.
     */
    public boolean isUptodateServiceList() {

        boolean result = false;

        if (dateTactical == null) {
            Log.d(TiNagApplication.TAG, "DataHelper::isUptodateServiceList() no tactical date");
        } else {
            if (dateServices == null) {
                Log.d(TiNagApplication.TAG, "DataHelper::isUptodateServiceList() no services date");
            } else {
                if (!dateServices.before(dateTactical)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Counts are recomputed from the account's host list and written into the existing statistics
     * object in place. Nothing happens without a host list, and a missing statistics entry is only
     * logged.
     */
    public void recalcHostStats(final NagiosAccount account) {

        List<Host> list = getHostList(account);

        if (list != null) {
            HostStatistics stats = getHostStatisticsList().get(account.getAccountname());

            if (stats != null) {

                // The acknowledged counts are subsets: a host adds to downAck only if it is also
                // counted in down.
                int down = 0, unreach = 0, up = 0, pending = 0, downAck = 0, unreachAck = 0;
                for (Host h : list) {
                    if (h.getStatus() == HostStatus.DOWN) {
                        down++;
                    }
                    if (h.getStatus() == HostStatus.UNREACHABLE) {
                        unreach++;
                    }
                    if (h.getStatus() == HostStatus.UP) {
                        up++;
                    }
                    if (h.getStatus() == HostStatus.PENDING) {
                        pending++;
                    }
                    if (h.getStatus() == HostStatus.DOWN && h.isAcknowledged()) {
                        downAck++;
                    }
                    if (h.getStatus() == HostStatus.UNREACHABLE && h.isAcknowledged()) {
                        unreachAck++;
                    }
                }

                // Every counter is overwritten, so values from an earlier refresh don't carry
                // over.
                stats.setDown(down);
                stats.setUnreachable(unreach);
                stats.setUp(up);
                stats.setPending(pending);
                stats.setDownAck(downAck);
                stats.setUnreachableAck(unreachAck);

            } else {
                Log.e(TiNagApplication.TAG, "DataHelper::recalcHostStats() no host stats found for [" + account.getAccountname() + "]");
            }
        }
    }

    /**
     * Tallies every service of every host in the account's list into the stored statistics object,
     * which is fetched through getInstance().
     */
    public void recalcServiceStats(final NagiosAccount account) {

        ServiceStatitics serviceStats = DataHelper.getInstance().getServiceStatisticsList().get(account.getAccountname());

        int crit = 0, ok = 0, warn = 0, pending = 0, unknown = 0;
        List<Host> list = getHostList(account);
        int serviceCritAck = 0, serviceWarnAck = 0;

        if (serviceStats != null) {
            for (Host h : list) {
                for (Service s : h.getServiceList()) {
                    if (s.getStatus() == ServiceStatus.CRITICAL) {
                        crit++;
                    }
                    if (s.getStatus() == ServiceStatus.OK) {
                        ok++;
                    }
                    if (s.getStatus() == ServiceStatus.WARN) {
                        warn++;
                    }
                    if (s.getStatus() == ServiceStatus.PENDING) {
                        pending++;
                    }
                    if (s.getStatus() == ServiceStatus.UNKNOWN) {
                        unknown++;
                    }
                    // Acknowledged critical and warning services are also counted in crit and
                    // warn.
                    if (s.getStatus() == ServiceStatus.CRITICAL && s.isAcknowledged()) {
                        serviceCritAck++;
                    }
                    if (s.getStatus() == ServiceStatus.WARN && s.isAcknowledged()) {
                        serviceWarnAck++;
                    }
                }
            }

            serviceStats.setCritical(crit);
            serviceStats.setOk(ok);
            serviceStats.setWarning(warn);
            serviceStats.setPending(pending);
            serviceStats.setUnknown(unknown);
            serviceStats.setCriticalAck(serviceCritAck);
            serviceStats.setWarningAck(serviceWarnAck);

        } else {
            Log.e(TiNagApplication.TAG, "DataHelper::recalcServiceStats() no service stats found for [" + account.getAccountname() + "]");
        }

    }

    public void saveTiNagState(final SharedPreferences prefs) {

        Log.i(TiNagApplication.TAG, "Saving status of accounts");

        // The counts are kept for isTiNagStatusAcknowledged; the rows are saved in SaveStatusTask.
        SharedPreferences.Editor editor = prefs.edit();
        for (NagiosAccount account : accountList) {
            // Prefix and field are joined with no separator, so index 0 gives
            // saved_state_0service_crit. The keys follow the account's index, not its name.
            String keyPrefix = "saved_state_" + account.getIndex();
            HostStatistics statsHosts = getHostStatisticsList().get(account.getAccountname());
            ServiceStatitics statsService = getServiceStatisticsList().get(account.getAccountname());
            // Only present statistics are written, so an account without them keeps whatever
            // values were saved before.
            if (statsService != null) {
                editor.putInt(keyPrefix + "service_crit", statsService.getCritical());
                editor.putInt(keyPrefix + "service_warn", statsService.getWarning());
            }
            if (statsHosts != null) {
                editor.putInt(keyPrefix + "host_down", statsHosts.getDown());
                editor.putInt(keyPrefix + "host_unreach", statsHosts.getUnreachable());
            }
        }
        editor.commit();
        new SaveStatusTask().execute();
    }

    /**
     * True when every account's present statistics equal the snapshot from saveTiNagState; the
     * first mismatch returns false. An empty account list, or accounts with no statistics, give
     * true.
     */
    public boolean isTiNagStatusAcknowledged(final SharedPreferences prefs) {

        boolean result = true;

        for (NagiosAccount account : accountList) {
            String keyPrefix = "saved_state_" + account.getIndex();
            HostStatistics statsHosts = getHostStatisticsList().get(account.getAccountname());
            ServiceStatitics statsService = getServiceStatisticsList().get(account.getAccountname());

            // Saved values that are missing read as -1 and never match.
            int service_crit = prefs.getInt(keyPrefix + "service_crit", -1);
            int service_warn = prefs.getInt(keyPrefix + "service_warn", -1);
            int host_down = prefs.getInt(keyPrefix + "host_down", -1);
            int host_unreach = prefs.getInt(keyPrefix + "host_unreach", -1);

            // Each side is checked only when its statistics exist, so an account with neither
            // always passes.
            if ((statsService != null && (service_crit != statsService.getCritical() || service_warn != statsService.getWarning()))
                    || (statsHosts != null && (host_down != statsHosts.getDown()
                    || host_unreach != statsHosts.getUnreachable()))) {
                result = false;
                break;
            } else {
                result = true;
            }
        }

        return result;
    }

    public DataPersistManager getPersistManager() {

        return persistManager;
    }

    public void setPersistManager(final DataPersistManager persistManager) {

        this.persistManager = persistManager;
    }


}
