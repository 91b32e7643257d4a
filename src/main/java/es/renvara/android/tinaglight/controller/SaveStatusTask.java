package es.renvara.android.tinaglight.controller;

import android.os.AsyncTask;
import android.util.Log;

import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;

import java.util.ArrayList;

/**
 * async task to save database entries.
 */
public class SaveStatusTask extends AsyncTask<Void, Integer, Long> {


    /**
     * Writes the hosts and services of every account on a background thread. Any exception is
     * logged and ends the save early; the result is always null.
     */
    protected Long doInBackground(Void... params) {
        try {
            DataHelper dh = DataHelper.getInstance();
            DataPersistManager persistManager = dh.getPersistManager();
            ArrayList<NagiosAccount> accountList = dh.getAccountList();

            Log.i("TiNag", "Saving status of accounts");
            
            // The stored rows are cleared once, so every account's rows stay stored.
            persistManager.deleteAll();
            for (NagiosAccount account : accountList) {
                persistManager.saveHosts(account.getAccountname(), dh.getHostList(account));
                for (Host host : dh.getHostList(account)) {
                    // Services are saved per host under the account name, after that host list has
                    // been written.
                    persistManager.saveServices(account.getAccountname(), host
                            .getServiceList());
                }
            }
        } catch (Exception e) {
            Log.e("TiNag", "Exception", e);
        }

        return null;
    }

    /**
     * The system calls this to perform work in the UI thread and delivers the
     * result from doInBackground()
     */
    protected void onPostExecute(Long result) {
    }

    protected void onProgressUpdate(Integer... progress) {
    }
}
