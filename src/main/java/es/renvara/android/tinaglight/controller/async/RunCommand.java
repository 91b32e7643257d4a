/*
 * Submits a command form to the server's cmd.cgi and reads the reply page to see whether the
 * command was accepted. Any failure text is kept for ThreadManager to report. The outcome is known
 * only through getErrorMessage after method() returns: null means success or an inconclusive
 * reply.
 */
package es.renvara.android.tinaglight.controller.async;

import android.util.Log;

import es.renvara.android.tinaglight.controller.parser.nagios.NagiosParser;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.log.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

public class RunCommand implements AsyncMethod {

	private NagiosAccount account;
	private List<NameValuePair> params;
	private boolean ignoreCertificate;
	private String errorMessage = null; 

	public RunCommand(NagiosAccount account, List<NameValuePair> params, boolean ignoreCertificate) {
		this.account = account;
		this.params = params;
		this.ignoreCertificate = ignoreCertificate;
	}

	@Override
	public String identify() {
		return "RunCommand for [" + account.getAccountname() + "]";
	}

	@Override
	public void method() {
		try {
			HttpEntity entity = NagiosParser.makeRequestPost(account, "/cgi-bin/cmd.cgi", params,ignoreCertificate);
			// A null entity ends the run with no error message, so it is reported the same way as
			// a success.
			if (entity == null) 
				return;
			final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			if (!NagiosParser.isNagiosRespond(reader)) {
				throw new NoNagiosRespond();
			}
			// Lines are scanned until the first one mentioning success or an error. A reply with
			// neither ends at end of stream with errorMessage still null.
			while(true){
				final String line = reader.readLine();
				if (line== null) return;
				if ( line.contains("successfully") ){
					reader.close();
					return;
				}
				if ( line.contains("errorMessage")){
					// Fallback text that is kept when the error line does not match the pattern
					// below.
					errorMessage = "error";
					// Captures the text between the errorMessage class attribute and the next tag;
					// for example, "<div class='errorMessage'>Bad host</div>" yields "Bad host".
					Pattern p = Pattern.compile("errorMessage'>([^<]*)<",Pattern.CASE_INSENSITIVE);
					Matcher matcher = p.matcher(line);
					if (matcher.find()){
						errorMessage = matcher.group(1);
					}
					ULog.error("Failed to run command: ["+errorMessage+"]");
					return;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e("TiNag", "RunCommand::postComment()", e);
			// Exceptions become the error message rather than propagating, so ThreadManager.done
			// passes them on to onError.
			errorMessage = e.toString();
		} catch (IOException e) {
			Log.e("TiNag", "RunCommand::postComment()", e);
			errorMessage = e.toString();
		} catch (NagiosException e) {
			Log.e("TiNag", "RunCommand::postComment()", e);
			errorMessage = e.toString();
		}
	}

	@Override
	public int uid() {
		// The offset of 300 keeps command jobs apart from tactical jobs (200 + index) in
		// ThreadManager, but it allows only one command per account index at a time.
		return 300 + account.getIndex();
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}
}
