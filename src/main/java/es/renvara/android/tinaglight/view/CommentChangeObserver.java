/*
 * Background thread that, after the detail screen requests a change, keeps refreshing that screen
 * until the change shows or the attempts run out. run prepares a Looper and installs a handler.
 * waitForStatusChange and waitForUnAckChange post ObserverInfo messages, while other senders post
 * an Integer comment count. Each message gets up to five rounds of refresh, wait and check. During
 * those rounds the thread is the activity's refresh listener, so onRefresh cuts each wait short.
 * The thread must be running, with its handler set, before any waitFor call.
 */
package es.renvara.android.tinaglight.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class CommentChangeObserver extends Thread {

	private DetailPageActivity activity;
	/**
	 * Written by onRefresh on another thread and read by the wait loop, hence volatile.
	 */
	private volatile int secondsLeft;
	/**
	 * Round counter; checkResult sets it to 99, above the limit of five, to end the loop early.
	 */
	private int tries;
	private Handler childHandler = null;

	
    /**
     * Message payload: the two-argument constructor marks a status change at a given index with
     * its previous value, and the no-argument one marks an unacknowledge change.
     */
    public class ObserverInfo {
    	
        private int index;
        private boolean oldState;
        private int infoType;
        
        public final static int MSG_COMMENTCHANGE = 1;
        public final static int MSG_STATUSCHANGE  = 2;
        public final static int MSG_UNACKCHANGE   = 3;

        public ObserverInfo(int index, boolean oldState) {
        	this.setIndex(index);
        	this.setOldState(oldState);
        	this.infoType = MSG_STATUSCHANGE;
        }

        public ObserverInfo() {
        	this.infoType = MSG_UNACKCHANGE;
        }

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public void setOldState(boolean oldState) {
			this.oldState = oldState;
		}

		public boolean isOldState() {
			return oldState;
		}

		public void setInfoType(int infoType) {
			this.infoType = infoType;
		}

		public int getInfoType() {
			return infoType;
		}
        
    }
	
    public CommentChangeObserver(DetailPageActivity activity) {
    	this.activity = activity;
	}

    public void run() {
        // The Looper must be prepared before the Handler is created, so that the handler binds to
        // this thread's queue.
        Looper.prepare();
        
        setChildHandler(new Handler() {

            public void handleMessage(Message msg) {
                // process incoming messages here
            	tries = 0;
            	activity.setRefreshListener(CommentChangeObserver.this);
            	
            	if(msg.obj instanceof ObserverInfo) {
	            	ObserverInfo info = (ObserverInfo)msg.obj;
	            	// Worst case per message is five rounds of up to 5 s waiting plus a 3 s pause,
	            	// about 40 s.
	            	while(tries < 5) {
	            		if(info.getInfoType() == ObserverInfo.MSG_STATUSCHANGE) {
	            			checkForStatusChange(info);
	            		} else {
		            		checkForUnAckChange(info);
	            		}
		            	tries++;
	            	}
            	} else {
	            	// Any other payload must be an Integer comment count, or the cast throws.
	            	int commentCount = (Integer)msg.obj;
	            	while(tries < 5) {
		            	checkForChange(commentCount);
		            	tries++;
	            	}
            	}
            	// The listener is cleared after all rounds, and one last refresh is requested
            	// whatever the outcome.
            	activity.setRefreshListener(null);
            	activity.sendRefreshMessage();
            }
        });

        Looper.loop();
    }


	protected void checkForChange(int commentCount) {
		activity.refresh(0);
		waitForUpdate();
		checkResult(commentCount);
	}
	
	protected void checkForStatusChange(ObserverInfo info) {
		activity.refresh(0);
		waitForUpdate();
		checkResult(info);
	}
	
	protected void checkForUnAckChange(ObserverInfo info) {
		activity.refresh(0);
		waitForUpdate();
		checkResult(info);
	}
	

	/**
	 * Waits up to five seconds in one-second steps; onRefresh sets secondsLeft to 0, so the wait
	 * ends after the current second.
	 */
	protected void waitForUpdate() {
		secondsLeft = 5;
		while(secondsLeft > 0) {
			secondsLeft--;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e("TiNag", "CommentChangeObserver::run()", e);
			}
		}
	}
	
	protected void checkResult(int commentCount) {
		int count = activity.getCommentCount();
		Log.d("TiNag", "CommentChangeObserver::show() comments now [" + count + "]"); 
		// Any difference counts as success, e.g. 3 comments before and 4 now; otherwise it pauses
		// 3 s before the next round.
		if(count != commentCount) {
			tries = 99;
			Log.d("TiNag", "CommentChangeObserver::show() IT WORKED");
		} else {
		    try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e("TiNag", "Exception:", e);
			}
		}
	}
	
	protected void checkResult(ObserverInfo info) {
		if(info.getInfoType() == ObserverInfo.MSG_STATUSCHANGE) {
			boolean newStatus = activity.getStatus(info.getIndex());
			if(newStatus != info.isOldState()) {
				tries = 99;
				Log.d("TiNag", "CommentChangeObserver::show() IT WORKED (Status)");
			} else {
			    try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Log.e("TiNag", "Exception:", e);
				}
			}
		} else {
			// UnAck
			if(activity.ackEnabled()) {
				tries = 99;
			} else {
			    try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Log.e("TiNag", "Exception:", e);
				}
			}
			
		}
	}
	
	
	public void onRefresh() {
		Log.d("TiNag", "CommentChangeObserver::onRefresh() ");
		secondsLeft = 0;
	}

	
	public void setChildHandler(Handler childHandler) {
		this.childHandler = childHandler;
	}

	public Handler getChildHandler() {
		return childHandler;
	}

	/**
	 * getChildHandler is null until run has installed the handler, so calling this before then
	 * throws.
	 */
	public void waitForStatusChange(int index, boolean oldState) {
		Message msg = getChildHandler().obtainMessage();
		msg.obj = new ObserverInfo(index, oldState);
		getChildHandler().sendMessage(msg);
	}
	
	
	public void waitForUnAckChange() {
		Message msg = getChildHandler().obtainMessage();
		msg.obj = new ObserverInfo();
		getChildHandler().sendMessage(msg);
	}
}
