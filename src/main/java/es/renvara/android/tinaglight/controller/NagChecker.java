/*
 * Runs a background loop that periodically queues Nagios page requests for every configured
 * account, and raises a sound and vibration alarm while DataHelper reports one, outside a
 * configurable daily quiet window. The static request methods each read the acceptAllSSL
 * preference and hand one AsyncMethod for an account to the ThreadManager singleton. run drives
 * requestAllAccounts through them on a schedule kept in DataHelper's next-request time. The alarm
 * path shares two static fields across all callers: the time until which repeated alarms are
 * suppressed, and the last MediaPlayer created.
 */
package es.renvara.android.tinaglight.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.async.AsyncMethod;
import es.renvara.android.tinaglight.controller.async.RequestExtraPage;
import es.renvara.android.tinaglight.controller.async.RequestHostDetail;
import es.renvara.android.tinaglight.controller.async.RequestHostList;
import es.renvara.android.tinaglight.controller.async.RequestLists;
import es.renvara.android.tinaglight.controller.async.RequestServiceDetail;
import es.renvara.android.tinaglight.controller.async.RequestServiceList;
import es.renvara.android.tinaglight.controller.async.ThreadManager;
import es.renvara.android.tinaglight.controller.parser.nagios.ParsingProgressListener;
import es.renvara.android.tinaglight.model.AccountError;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.view.log.ULog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * NagChecker requests the data from Nagios. Run in an own thread.
 */
public class NagChecker extends Thread {
	/**
	 * Receives the parse progress of every request this checker queues; it is passed unchanged to
	 * each request method.
	 */
	private final ParsingProgressListener listener;
	/**
	 * Loop flag for run; set true when run starts and tested before each pass.
	 */
	private boolean running;
	private SharedPreferences preferences;
	/**
	 * Shared DataHelper singleton that holds the account list, the next-request time and the alarm
	 * state read by run.
	 */
	private DataHelper dataHelper;
	private Context context;
	/**
	 * Suppression deadline shared by every caller of alarm. While it lies in the future, a
	 * non-test call returns before both sound and vibration. Test calls neither read nor set it.
	 */
	private static Date delayAlarmUntil;
	/**
	 * Last player created for a raw sound resource. It is static so that the next alarm can
	 * release it before creating another.
	 */
	private static MediaPlayer alarmSound;

	/**
	 * Stores the collaborators only; polling begins when the thread is started and run executes.
	 */
	public NagChecker(ParsingProgressListener listener, Context context, SharedPreferences prefs) {
		super();
		this.listener = listener;
		this.preferences = prefs;
		this.context = context;
		setName("NagChecker");
		this.dataHelper = DataHelper.getInstance();
	}

    /**
     * Queues a RequestLists method for the account. The acceptAllSSL preference, false when unset,
     * is passed as the flag to ignore certificate problems; the same lookup precedes every request
     * method below.
     */
    public static void requestAccount(NagiosAccount account,
            ParsingProgressListener listener, SharedPreferences prefs) {
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RequestLists(account, listener, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
    }
	
	/**
	 * Same pattern with RequestHostList; the request methods differ only in the AsyncMethod they
	 * build and the objects it receives.
	 */
	public static void requestHostList(NagiosAccount account, 
	        ParsingProgressListener listener, SharedPreferences prefs) {
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RequestHostList(account, listener, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
	}
	
    public static void requestServiceList(NagiosAccount account, 
	        ParsingProgressListener listener, SharedPreferences prefs) {
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RequestServiceList(account, listener, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
	}
	
	
    /**
     * Submits a RequestLists method just as requestAccount does, building it inline.
     */
    public static void requestAccountDetails(NagiosAccount account, 
            ParsingProgressListener listener, SharedPreferences prefs) {
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        ThreadManager.getInstance().executeAsyncMethod(account, new RequestLists(account, listener, ignoreCertificate));
    }
    
	public static void requestHostDetail(NagiosAccount account, Host host, 
	        ParsingProgressListener listener, SharedPreferences prefs) {
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        ThreadManager.getInstance().executeAsyncMethod(account, new RequestHostDetail(account, host, listener, ignoreCertificate));
	}
	
    public static void requestServiceDetail(NagiosAccount account, Host host, Service service, 
            ParsingProgressListener listener, SharedPreferences prefs) {
    boolean ignoreCertificate = prefs.getBoolean(
            "acceptAllSSL", false);
    
        ThreadManager.getInstance().executeAsyncMethod(account, new RequestServiceDetail(account, host, service, listener, ignoreCertificate));
    }
	
    /**
     * Host-only RequestExtraPage; requestServiceExtra uses the constructor that also takes the
     * service.
     */
    public static void requestHostExtra(NagiosAccount account, Host host, 
            ParsingProgressListener listener, SharedPreferences prefs) {
    boolean ignoreCertificate = prefs.getBoolean(
            "acceptAllSSL", false);
    
        ThreadManager.getInstance().executeAsyncMethod(account, new RequestExtraPage(account, host, listener, ignoreCertificate));
    }
    
	public static void requestServiceExtra(NagiosAccount account, Host host, Service service,
            ParsingProgressListener listener, SharedPreferences prefs) {
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        ThreadManager.getInstance().executeAsyncMethod(account, new RequestExtraPage(account, host, service, listener, ignoreCertificate));
	}
    
	/**
	 * Request all pages for all accounts.
	 */
	public void requestAllAccounts() {
		// Accounts whose error is NOT_CONFIGURED are skipped. Every other account, including one
		// with a different error, gets both request methods queued.
		for (NagiosAccount account : DataHelper.getInstance().getAccountList()) {
		    if (account.getError() != AccountError.NOT_CONFIGURED) {
	            requestAccount(account, listener, preferences);
	            requestAccountDetails(account, listener, preferences);
		    }
		}
	}

	@Override
	public void run() {
		running = true;
		// Setting the next request to now makes the first pass request all accounts immediately.
		dataHelper.setNextRequest(new Date());
		while (running) {
			// The interval is a string preference in minutes, default 5, reread on every pass so a
			// changed setting takes effect within one sleep. A value of 0 or below disables both
			// polling and alarms.
			int interval = Integer.valueOf(preferences.getString(
					"interval", "5"));

			try {

				// Request every x minutes... x is set by interval.
				if (interval > 0 && !dataHelper.getNextRequest().after(new Date())) {
					requestAllAccounts();

					// The next time is advanced from the previous due time, not from now, so the
					// cadence stays fixed: with interval 5 and a 10:00 due time reached at
					// 10:00:07, the next is 10:05. If passes fell behind, e.g. due 10:00 at 10:12,
					// the new 10:05 is still past and the next pass requests again.
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(dataHelper.getNextRequest());
					cal.add(Calendar.MINUTE, interval);
					dataHelper.setNextRequest(cal.getTime());
				}

				// Play alarm if errors exist.
				if (interval > 0 && dataHelper.isAlarm() && !isOffTime()) {
				    // When DataHelper reports the status as acknowledged, a toast replaces the
				    // alarm. The check repeats every pass, so the toast reappears about every 10
				    // seconds while the alarm state lasts.
				    boolean ack = DataHelper.getInstance().isTiNagStatusAcknowledged(preferences);
				    
				    if (ack) {
				        // The toast is shown from the UI thread; this is the checker thread.
				        new Handler(Looper.getMainLooper()).post(new Runnable() {
				            public void run() {
				                Toast.makeText(context, "Alarm ignored, because its acked", Toast.LENGTH_LONG).show();
				            }
				        });
				    } else {
    					// Non-test call, so the alarmDelay suppression inside alarm limits how
    					// often this 10-second loop repeats the sound.
    					alarm(context, preferences, false);
				    }
				}

				// Ten-second pass length: the granularity both for noticing a due request and for
				// repeating an alarm.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// An interrupt only ends the current sleep; the loop carries on while running
				// stays true.
				Log.e("TiNag", "NagChecker::run()", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Plays the configured sound and vibrates, each gated by its own preference, both defaulting
	 * to true. isTest bypasses the delay check and does not start a new delay.
	 */
	public static void alarm(Context context, SharedPreferences pref, boolean isTest) {
		boolean playSound = pref.getBoolean("playSound", true);

		if (playSound) {
		    
		    // when playing sound then check if delay is set.
		    if (isTest == false) {
		        // Returning here skips vibration as well as sound. The delay is consulted only
		        // when playSound is on, so with sound off every call vibrates.
		        if (delayAlarmUntil != null && delayAlarmUntil.after(new Date())) {
		            return;
		        }

		        // check if delay is set
		        int delay = Integer.parseInt(pref.getString("alarmDelay", "0"));

		        // alarmDelay is in minutes, default 0 meaning no suppression. Example: with 15, an
		        // alarm at 10:00 plays and sets the deadline to 10:15, so calls between then
		        // return at the check above.
		        if (delay > 0) {
		            // set next alarm
		            ULog.info("delaying alarm for " + delay + "minutes");
		            GregorianCalendar cal = new GregorianCalendar();
		            cal.add(Calendar.MINUTE, delay);

		            delayAlarmUntil = cal.getTime();
		        }
		    }

		    // The preference holds either a number, taken as a ringtone position, or the name of a
		    // raw resource; the default "siren" is not numeric and takes the resource path.
		    String sound = pref.getString("alarmSound", "siren");
		    Log.d("TiNag", "NagChecker::alarm() play sound: " + sound); //$NON-NLS-1$
		    ULog.info("Playing alarm");
		    
		    try {
		        // A non-numeric value throws NumberFormatException here, and the catch below turns
		        // that into the raw-resource branch.
		        final int ringtonePosition = Integer.parseInt(sound);
		        
		        // Ringtone playback runs on its own thread, so its polling sleeps do not hold up
		        // the caller.
		        Thread t = new Thread() {
                    public void run() {
                        RingtoneManager rtm = new RingtoneManager(context);
                        // getCursor loads the ringtone list that getRingtone indexes by position.
                        rtm.getCursor();
                        Ringtone rt = rtm.getRingtone(ringtonePosition);
                        rt.play();
                        
                        // Caps playback at ten 500 ms checks, about 5 seconds, after which the
                        // ringtone is stopped even if it is still playing.
                        int ctr = 10;
                        
                        try {
                            while (rt.isPlaying() && ctr-- > 0) {
                                Thread.sleep(500);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                        rt.stop();
                    }
		        };
		        
		        t.start();
		    } catch (Exception e) {
    			// Sound from sound list is selected:
    			int tinagsound = context.getResources().getIdentifier(sound, "raw", "es.renvara.android.tinaglight"); //$NON-NLS-1$ //$NON-NLS-2$
    
    			// getIdentifier returns 0 when no raw resource has that name, so an unknown name
    			// falls back to the bundled siren.
    			if (tinagsound <= 0) {
    				tinagsound = R.raw.siren;
    			}
    
    			// The static field holds only the most recent player; an earlier one is released.
    			if (alarmSound != null) {
    				alarmSound.release();
    			}
    			alarmSound = MediaPlayer.create(context, tinagsound);
    
    			// MediaPlayer.create returns null when no player can be made; then nothing plays.
    			if (alarmSound != null) {
    				alarmSound.start();
    			}
		    }
		}

		// Vibration is independent of the sound branch and also runs when playSound is off.
		boolean vibrate = pref.getBoolean("vibrate", true);

		if (vibrate) {
			vibrate(context);
		}
	}

	/**
	 * Vibrate once with a fixed pattern.
	 * 
	 * @param context
	 */
	protected static void vibrate(Context context) {
		long dot = 200; // Length of a Morse Code "dot" in milliseconds
		long dash = 500; // Length of a Morse Code "dash" in milliseconds
		long short_gap = 200; // Length of Gap Between dots/dashes
		// Android reads this as an initial delay followed by alternating on and off durations:
		// start at once, 500 on, 200 off, 200 on, 200 off, 500 on, 1.6 seconds in all. Repeat
		// index -1 plays it once.
		long[] pattern = { 0, dash, short_gap, dot, short_gap, dash };
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(pattern, -1);
	}

    /**
     * Decides whether timeToCheck falls in the daily window from start to stop, both as "HH:mm".
     * Returns false when either bound is null or cannot be parsed.
     */
    public static boolean isOffTime(Date timeToCheck, String start, String stop) {
        boolean offTime = false;
        if (start != null && stop != null) {
    
            // The times are stored on the 24-hour clock, e.g. "12:30" is half past noon.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    
            try {
                Date s = sdf.parse(start);
                Date e = sdf.parse(stop);
                
                // Both bounds are moved onto the current day, keeping their hour and minute. The
                // day comes from the clock, not from timeToCheck, so a time on another day is
                // compared against today's window.
                GregorianCalendar calToday = new GregorianCalendar();
                calToday.setTime(new Date());
                
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(s);
                cal.set(calToday.get(Calendar.YEAR), calToday.get(Calendar.MONTH), calToday.get(Calendar.DATE));
                s = cal.getTime();
                
                cal.setTime(e);
                cal.set(calToday.get(Calendar.YEAR), calToday.get(Calendar.MONTH), calToday.get(Calendar.DATE));
                e = cal.getTime();
                
    			// A stop earlier than start means the window crosses midnight, so the test is
    			// inverted: inside unless strictly between stop and start. For 23:00 to 06:00,
    			// 03:00 is not after 06:00, so the result is true; 12:00 lies between them, so it
    			// is false.
    			if (e.getTime() < s.getTime()) {
    			    // check if offtime is start before midnight and stops after
    			    
    			    if (timeToCheck.after(e) && timeToCheck.before(s)) {
    			        offTime = false;
    			    } else {
    	                offTime = true;
                    }
    			} else {
                    // Same-day window with both ends exclusive: 09:00 to 17:00 gives true at
                    // 12:00, but false at exactly 09:00. Equal start and stop never match.
                    if (timeToCheck.after(s) && timeToCheck.before(e)) {
                        offTime = true;
                    }
    			}
            } catch (ParseException ex) {
    			Log.e("TiNag", "NagChecker::isOffTime()", ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return offTime;
    }
    
	/**
	 * Are we are in the offtime? Offtime is the time to pause the notification
	 * bar every day. f.i. at night from 11pm to 6 am. Default: offtime is off.
	 * 
	 * 
	 * @return true, if we are at offtime
	 * 
	 */
	protected boolean isOffTime() {
	    boolean offtime = false;
	    
		// The window applies only when the offtime switch is on; unset bounds then default to
		// 23:00 and 06:00.
		if (preferences.getBoolean("offtime", false)) { //$NON-NLS-1$
			String start = preferences.getString("offtimeStart", "23:00");
			String stop = preferences.getString("offtimeStop", "06:00");
            
			offtime = isOffTime(new Date(), start, stop);
		}

		return offtime;
	}
}
