/*
 * Runs one AsyncMethod on its own thread for a Nagios account, then passes that method and account
 * to an optional FinishListener.
 */
package es.renvara.android.tinaglight.controller.async;

import es.renvara.android.tinaglight.model.NagiosAccount;

/**
 * Thread Invocator
 * 
 */
public class AsyncInvocator extends java.lang.Thread {

	private AsyncMethod methodToCall;
	private FinishListener listener;
	private NagiosAccount account;

	public AsyncInvocator(NagiosAccount account,
			AsyncMethod methodToCall, FinishListener listener) {
		super();
		this.account = account;
		this.methodToCall = methodToCall;
		this.listener = listener;
		setName("invocator -" + account.getAccountname() + "-" +
				methodToCall.identify());
	}

	/**
	 * done() runs only after method() returns; a runtime exception thrown from method() ends the
	 * thread without calling it.
	 */
	@Override
	public void run() {
		methodToCall.method();
		if (listener != null) {
			listener.done(methodToCall, account);
		}
	}

}
