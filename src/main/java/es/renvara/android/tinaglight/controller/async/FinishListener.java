/*
 * Callback that an AsyncInvocator calls on its worker thread once the method finishes.
 */
package es.renvara.android.tinaglight.controller.async;

import es.renvara.android.tinaglight.model.NagiosAccount;

/**
 * Method to inform termination
 * 
 */
public interface FinishListener {

	public void done(AsyncMethod method, NagiosAccount account);
}
