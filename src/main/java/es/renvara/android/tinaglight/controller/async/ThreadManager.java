/*
 * Runs AsyncMethod jobs on their own AsyncInvocator threads, at most one per uid, and tracks how
 * many jobs each account name has in flight. getInstance returns null until initInstance has been
 * called, and each call to initInstance replaces the singleton. When a job reports done, its uid
 * is freed, the account's count drops, and the RequestingListener hears about start/stop
 * transitions and error messages.
 */
package es.renvara.android.tinaglight.controller.async;

import android.util.Log;

import es.renvara.android.tinaglight.model.NagiosAccount;

import java.util.Hashtable;

public class ThreadManager implements FinishListener {

	private static ThreadManager singleton;


	/**
	 * Running jobs keyed by AsyncMethod.uid(); an entry lives from executeAsyncMethod until done.
	 */
	private Hashtable<Integer,AsyncInvocator> threads;
	/**
	 * Count of running jobs per account name, shared by every kind of job for that account.
	 */
	private Hashtable<String,Integer> runningRequests = new Hashtable<String, Integer>();
	private RequestingListener requestingListener;
	
	private ThreadManager() {
		threads = new Hashtable<Integer, AsyncInvocator>();
	};
	
	public static ThreadManager initInstance() {
		singleton = new ThreadManager();
		return singleton;
	}

	public static ThreadManager getInstance() {
		return singleton;
	}

	public void executeAsyncMethod(NagiosAccount account, AsyncMethod method) {
		// A duplicate request is dropped with only a log line, and the caller is not told.
		if ( threads.containsKey(method.uid())){
			Log.e("TiNagThread","ThreadManager::ExeAllready() Process allready runnning [ "+method.identify()+"]");
			return;
		}
		AsyncInvocator thread = new AsyncInvocator(account, method, this);
		threads.put(method.uid(),thread);
		// The request is registered before the thread starts, so the count is already raised by
		// the time done can arrive.
		registerRequestStart(account);
		thread.start();
	}
	

	protected synchronized void registerRequestStart(NagiosAccount account) {
		if ( runningRequests.get(account.getAccountname()) == null){
			runningRequests.put(account.getAccountname(), 1);
			if ( requestingListener!=null ) requestingListener.onRequestingStart(account);
		}else{
			int count = runningRequests.get(account.getAccountname());
			// onRequestingStart fires only on a 0-to-1 transition; two overlapping jobs therefore
			// give one start and, later, one stop.
			if ( count==0 && requestingListener!=null ){
				requestingListener.onRequestingStart(account);
			}
			runningRequests.put(account.getAccountname(), count+1);
		}
	}
	protected synchronized void registerRequestDone(NagiosAccount account) {
	
		if ( runningRequests.get(account.getAccountname()) == null){
			runningRequests.put(account.getAccountname(), 0);
			if ( requestingListener!=null ) requestingListener.onRequestingStop(account);
		}else{
			int count = runningRequests.get(account.getAccountname());
			// Clamped at zero so that an extra done call cannot drive the count negative.
			if ( --count < 0 ) count = 0;
			if ( count==0 && requestingListener!=null ){
				requestingListener.onRequestingStop(account);
			}
			runningRequests.put(account.getAccountname(), count);
		}
	}

	@Override
	public void done(AsyncMethod method, NagiosAccount account) {
		// Freeing the uid first lets the same kind of job be resubmitted, even from within the
		// listener callbacks below.
		threads.remove(method.uid());
		registerRequestDone(account);
		if ( method.getErrorMessage()!=null && requestingListener!=null ){
			requestingListener.onError(method.getErrorMessage());
		}
	}
	
	public void setRequestingListener(RequestingListener requestingListener) {
		this.requestingListener = requestingListener;
	};

}
