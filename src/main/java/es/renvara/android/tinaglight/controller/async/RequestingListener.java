/*
 * ThreadManager calls these when an account's count of running jobs leaves or returns to zero, and
 * with each job's error text.
 */
package es.renvara.android.tinaglight.controller.async;

import es.renvara.android.tinaglight.model.NagiosAccount;

public interface RequestingListener {
	public void onRequestingStart(NagiosAccount account);
	public void onRequestingStop(NagiosAccount account);
	public void onError(String errorMessage);
}
