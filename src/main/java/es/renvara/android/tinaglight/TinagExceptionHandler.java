/*
 * Last-chance handler for uncaught exceptions. It logs the throwable, replaces the app's
 * notifications with one that opens CrashActivity, writes the log and kills the process.
 */
package es.renvara.android.tinaglight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import es.renvara.android.tinaglight.view.log.ULog;

public class TinagExceptionHandler implements
        Thread.UncaughtExceptionHandler {

    private Context context;

    public TinagExceptionHandler(Context ctx) {
        context = ctx;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        Log.e(TiNagApplication.TAG, "Uncaught Exception", ex);
        ULog.error("TiNag crash (" + ex.toString() + ")");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence tickerText = "TiNag Exception";
        long when = System.currentTimeMillis();

        Notification notification = new Notification(
                android.R.drawable.ic_dialog_alert, tickerText, when);

        CharSequence contentTitle = "TiNag Exception";
        CharSequence contentText = "Please click here to help fix the issue.";
        Intent notificationIntent = new Intent(context, CrashActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent for CrashActivity and
        // updates it on each crash instead of adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText,
                contentIntent);
        // cancelAll clears every notification this app has posted before id 2 is posted;
        // CrashActivity cancels id 2 when it opens.
        notificationManager.cancelAll();
        notificationManager.notify(2, notification);

        // The log is written while the process is still alive, so the crash entry logged above is
        // saved before the process ends.
        ULog.writeLog();

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
