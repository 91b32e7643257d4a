/*
 * Starts TiNagService whenever any broadcast this receiver is registered for arrives, ignoring the
 * intent's action and extras.
 */
package es.renvara.android.tinaglight.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TiNagBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceLauncher = new Intent(context, TiNagService.class);
		context.startService(serviceLauncher);
	}
}
