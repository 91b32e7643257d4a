/*
 * Shown from the crash notification, this screen clears that notification and lets the user mail
 * the saved log through a chooser, or close without sending. Both paths end the activity.
 */
package es.renvara.android.tinaglight;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import es.renvara.android.tinaglight.view.log.ULog;

public class CrashActivity extends Activity implements android.view.View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_crash);

        Button b = (Button) findViewById(R.id.buttonOk);
        // onClick always routes to onClickShare, so the OK button shares the log rather than
        // cancelling.
        b.setOnClickListener( this );

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 is the id that TinagExceptionHandler posts its crash notification under, so opening
        // this screen removes it.
        notificationManager.cancel(2);
    }

    public void onClickShare( View view ) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("plain/text");
        String[] to = {"crashreports@mail.example"};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TiNag crash report");
        // The mail body is the whole text that ULog.getLog() returns.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ULog.getLog());

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        this.finish();
    }

    public void onClickCancel( View view ) {
        this.finish();
    }
    @Override
    public void onClick(View v) {
        onClickShare( v );
    }

}
