/*
 * Sets up process-wide logging, crash handling, the account list and the thread manager, then
 * starts the background service. On terminate it flushes the log.
 */
package es.renvara.android.tinaglight;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.async.ThreadManager;
import es.renvara.android.tinaglight.view.TiNagService;
import es.renvara.android.tinaglight.view.log.ULog;

public class TiNagApplication extends Application {

    public static final String TAG = "TiNag";

    @Override
    public void onCreate() {
        ULog.init(this);
        // The handler is installed before super.onCreate() and the rest of start-up, so a crash
        // during setup still reaches it. ULog is set up first because the handler logs through it.
        Thread.setDefaultUncaughtExceptionHandler(new TinagExceptionHandler(this));
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        DataHelper.initInstance(this).buildAccountList(prefs);

        // starting thread manager
        ThreadManager.initInstance();

        Log.i(TAG, "TiNagApplication::onCreate() TiNag has been launched. Starting service");
        ULog.info("TiNag launch");

        startService(new Intent(this, TiNagService.class));
    }

    @Override
    public void onTerminate() {
        ULog.writeLog();
        super.onTerminate();
    }
}
