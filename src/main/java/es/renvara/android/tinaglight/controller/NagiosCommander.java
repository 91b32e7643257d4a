/*
 * Builds name-value parameter lists for commands that change Nagios object state, such as
 * comments, acknowledgements, rechecks and numbered host or service commands. Each list is queued
 * as a RunCommand on the ThreadManager for the given account. Every method sets a cmd_typ code and
 * cmd_mod 2, adds host and service names and an author where the command uses them, and reads
 * acceptAllSSL, false when unset, as the certificate flag. Each returns true once the command is
 * handed over; that value is not derived from any response. The two static date formats are used
 * only by the recheck methods.
 */
package es.renvara.android.tinaglight.controller;

import android.content.SharedPreferences;
import android.util.Log;

import es.renvara.android.tinaglight.controller.async.AsyncMethod;
import es.renvara.android.tinaglight.controller.async.RunCommand;
import es.renvara.android.tinaglight.controller.async.ThreadManager;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Functions to modify the state of Nagios objects
 */
public class NagiosCommander {
	
	/**
	 * Month-first pattern, e.g. 03-25-2024 14:00:00, chosen when formatISO is false.
	 */
	private static SimpleDateFormat sdfUS = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	/**
	 * Year-first pattern, chosen when formatISO is true. Neither format sets a zone, so both use
	 * the device's default time zone and locale.
	 */
	private static SimpleDateFormat sdfISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Delete a comment with id.
	 * 
	 * @param host
	 * @param commentID
	 * @return true if the command was posted to Nagios
	 */
	public static boolean deleteComment(NagiosAccount account, Host host, String commentID, SharedPreferences prefs) {
		// The request identifies the comment solely by com_id with command code 2; no host name is
		// added to it.
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		params.add(new BasicNameValuePair("cmd_typ", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("com_id", commentID));

		Log.d("TiNag", "NagiosCommander::runCommand() delete comment=" + commentID); //$NON-NLS-1$ //$NON-NLS-2$

        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
		return true;
	}
	
	/**
	 * Delete a comment with id.
	 * 
	 * @param host
	 * @param commentID
	 * @return true if the command was posted to Nagios
	 */
	public static boolean deleteComment(NagiosAccount account, Host host, Service service, String commentID, SharedPreferences prefs) {
		// The service variant differs only in command code 4; the comment is again addressed by
		// com_id alone.
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		params.add(new BasicNameValuePair("cmd_typ", "4")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("com_id", commentID));

		Log.d("TiNag", "NagiosCommander::runCommand() delete comment=" + commentID); //$NON-NLS-1$ //$NON-NLS-2$

        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
		return true;
	}

	/**
	 * Post a comment.
	 * 
	 * @param host
	 * @param comment
	 * @return true if comment was posted to Nagios
	 */
	public static boolean postComment(NagiosAccount account, Host host, Service service, String comment, SharedPreferences prefs) {
		// The list receives seven entries, more than the initial capacity of 6; ArrayList grows,
		// so that number is only a sizing hint.
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		params.add(new BasicNameValuePair("cmd_typ", "3")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		// Host and service names identify the target; getName is called directly, so both objects
		// must be non-null.
		params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$
		params.add(new BasicNameValuePair("service", service.getName())); //$NON-NLS-1$
		params.add(new BasicNameValuePair("persistent", "true"));
		// The comment author is taken from the account's username.
		params.add(new BasicNameValuePair("com_author", account.getUsername()));
		params.add(new BasicNameValuePair("com_data", comment)); //$NON-NLS-1$

		boolean ignoreCertificate = prefs.getBoolean(
		        "acceptAllSSL", false);
		
		AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
		 
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
		return true;
	}
	
	/**
	 * Post a comment for the host.
	 * 
	 * @param host
	 * @param comment
	 * @return true if comment was posted to Nagios
	 */
	public static boolean postComment(NagiosAccount account, Host host, String comment, SharedPreferences prefs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		// Host comment: command code 1 and no service entry, otherwise the same fields as the
		// service overload.
		params.add(new BasicNameValuePair("cmd_typ", "1")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$
		params.add(new BasicNameValuePair("persistent", "true"));
		params.add(new BasicNameValuePair("com_author", account.getUsername()));
		params.add(new BasicNameValuePair("com_data", comment)); //$NON-NLS-1$

		boolean ignoreCertificate = prefs.getBoolean(
		        "acceptAllSSL", false);
		
		AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
		return true;
	}

	/**
	 * Run commands for the host.
	 * 
	 * 
	 * @param host
	 * @param command
	 * @return true of the command was posted to Nagios
	 */
	public static boolean runCommand(NagiosAccount account, Host host, int command, SharedPreferences prefs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		// The caller supplies the numeric code, converted to a string by concatenation; no range
		// check is made, so any int is sent as given.
		params.add(new BasicNameValuePair("cmd_typ", "" + command)); //$NON-NLS-1$
		params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the host name is added; the overload below also adds the service name.
		params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$

		Log.d("TiNag", "NagiosCommander::runCommand() cmd=" + command); //$NON-NLS-1$ //$NON-NLS-2$
		
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);

		return true;
	}

	/**
	 * Run commands for the service.
	 * @param host
	 * @param command
	 * @return true of the command was posted to Nagios
	 */
	public static boolean runCommand(NagiosAccount account, Host host, Service service, int command, SharedPreferences prefs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		params.add(new BasicNameValuePair("cmd_typ", "" + command)); //$NON-NLS-1$
		params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$
		// Same list as the host variant plus the service entry.
		params.add(new BasicNameValuePair("service", service.getName())); //$NON-NLS-1$

		Log.d("TiNag", "NagiosCommander::runCommand() cmd=" + command); //$NON-NLS-1$ //$NON-NLS-2$

        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
		return true;
	}
	
	/**
	 * Recheck the service
	 * 
	 * @param host
	 * @param service
	 * @return true of the command was posted to Nagios
	 */
	public static boolean recheck(NagiosAccount account, Host host, Service service, Date d, SharedPreferences prefs, boolean formatISO) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		// Service recheck with command code 7. force_check is always on, and start_time carries d,
		// formatted according to formatISO.
		params.add(new BasicNameValuePair("cmd_typ", "7")); //$NON-NLS-1$
		params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("force_check", "on"));
		params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$
		params.add(new BasicNameValuePair("service", service.getName())); //$NON-NLS-1$

		// formatISO picks the date layout sent: true gives year-month-day, false gives
		// month-day-year, each followed by HH:mm:ss on the 24-hour clock.
		if (formatISO) {
		    params.add(new BasicNameValuePair("start_time", sdfISO.format(d)));
		} else {
		    params.add(new BasicNameValuePair("start_time", sdfUS.format(d)));
		}
		
		// Logs the Date's own string form, not the formatted value that was sent.
		Log.d("TiNag", "NagiosCommander::recheck() cmd=" + d); //$NON-NLS-1$ //$NON-NLS-2$

        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
		return true;
	}
	
    /**
     * Recheck the host
     * 
     * @param host
     * @return true of the command was posted to Nagios
     */
    public static boolean recheck(NagiosAccount account, Host host, Date d, SharedPreferences prefs, boolean formatISO) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(6);
        // Host recheck with command code 96 and no service entry. start_time follows the same
        // formatISO rule as the service overload, and here the formatted string is logged.
        params.add(new BasicNameValuePair("cmd_typ", "96")); //$NON-NLS-1$
        params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
        params.add(new BasicNameValuePair("force_check", "on"));
        params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$
        
        if (formatISO) {
            params.add(new BasicNameValuePair("start_time", sdfISO.format(d)));
            Log.d("TiNag", "NagiosCommander::recheck() cmd=" + sdfISO.format(d)); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            params.add(new BasicNameValuePair("start_time", sdfUS.format(d)));
            Log.d("TiNag", "NagiosCommander::recheck() cmd=" + sdfUS.format(d)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
        return true;
    }
    
	public static boolean acknowledge(NagiosAccount account, Host host, Service service, String comment, SharedPreferences prefs, boolean notify) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		// Service acknowledgement with command code 34: the comment text goes in com_data and the
		// account's username in com_author.
		params.add(new BasicNameValuePair("cmd_typ", "34")); //$NON-NLS-1$
		params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$
		params.add(new BasicNameValuePair("service", service.getName())); //$NON-NLS-1$
		params.add(new BasicNameValuePair("persistent", "true"));
		params.add(new BasicNameValuePair("com_author", account.getUsername()));
		params.add(new BasicNameValuePair("com_data", comment)); //$NON-NLS-1$
		// send_notification is added only when notify is true; when it is false the parameter is
		// left out entirely, not sent with another value.
		if (notify) {
		    params.add(new BasicNameValuePair("send_notification", "on"));
		}

        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
        return true;
	}
	
    public static boolean acknowledge(NagiosAccount account, Host host, String comment, SharedPreferences prefs, boolean notify) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(6);
        // Host acknowledgement with command code 33: the same fields as the service overload,
        // minus the service name.
        params.add(new BasicNameValuePair("cmd_typ", "33")); //$NON-NLS-1$
        params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
        params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$
        params.add(new BasicNameValuePair("persistent", "true"));
        params.add(new BasicNameValuePair("com_author", account.getUsername()));
        params.add(new BasicNameValuePair("com_data", comment)); //$NON-NLS-1$
        if (notify) {
            params.add(new BasicNameValuePair("send_notification", "on"));
        }
        
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
        return true;
    }
    
    public static boolean removeAcknowledge(NagiosAccount account, Host host, Service service, SharedPreferences prefs) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(6);
        // Removes a service acknowledgement with command code 52. Besides host and service,
        // persistent and com_author are sent, but no comment text.
        params.add(new BasicNameValuePair("cmd_typ", "52")); //$NON-NLS-1$
        params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
        params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$
        params.add(new BasicNameValuePair("service", service.getName())); //$NON-NLS-1$
        params.add(new BasicNameValuePair("persistent", "true"));
        params.add(new BasicNameValuePair("com_author", account.getUsername()));
        
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
        return true;
    }
    
    public static boolean removeAcknowledge(NagiosAccount account, Host host, SharedPreferences prefs) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(6);
        // Host counterpart with command code 51 and no service entry.
        params.add(new BasicNameValuePair("cmd_typ", "51")); //$NON-NLS-1$
        params.add(new BasicNameValuePair("cmd_mod", "2")); //$NON-NLS-1$ //$NON-NLS-2$
        params.add(new BasicNameValuePair("host", host.getName())); //$NON-NLS-1$
        params.add(new BasicNameValuePair("persistent", "true"));
        params.add(new BasicNameValuePair("com_author", account.getUsername()));
        
        boolean ignoreCertificate = prefs.getBoolean(
                "acceptAllSSL", false);
        
        AsyncMethod method = new RunCommand(account, params, ignoreCertificate);
        ThreadManager.getInstance().executeAsyncMethod(account, method);
        
        return true;
    }
}
