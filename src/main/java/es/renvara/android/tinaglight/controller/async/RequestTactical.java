/*
 * Refreshes one account's tactical overview as a background job. It picks the parser for the
 * account type, parses, and records the outcome on the account itself as a status plus an
 * AccountError. Caught exceptions are not rethrown: each exception kind maps to an error code, and
 * the listener is told once per run whether the run succeeded or failed.
 */
package es.renvara.android.tinaglight.controller.async;

import android.util.Log;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.parser.Parser;
import es.renvara.android.tinaglight.controller.parser.ParserFactory;
import es.renvara.android.tinaglight.controller.parser.nagios.ParsingProgressListener;
import es.renvara.android.tinaglight.exception.AuthenticationFailedException;
import es.renvara.android.tinaglight.exception.CertificateException;
import es.renvara.android.tinaglight.exception.HostnameInvalidException;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.exception.TimeoutException;
import es.renvara.android.tinaglight.model.AccountError;
import es.renvara.android.tinaglight.model.AccountStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;

import java.util.Date;

public class RequestTactical implements AsyncMethod {

	private NagiosAccount account; 
	private ParsingProgressListener listener;
	private boolean ignoreCertificate;

	public RequestTactical(NagiosAccount account,
			ParsingProgressListener listener, boolean ignoreCertificate) {
		this.account = account;
		this.listener = listener;
		this.ignoreCertificate = ignoreCertificate;
	}

	@Override
	public String identify() {
		return "RequestTactical for ["+account.getAccountname()+"]";
	}

	@Override
	public void method() {
		// An unconfigured account is marked as errored without any network request, and the
		// listener still gets its tacticalChanged call before the early return.
		if (!account.isConfigured()){
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.NOT_CONFIGURED);
			Log.i("TiNag", "RequestTactical::method() Account ["+account.getIndex()+"] Not configured");
			if ( listener!=null) listener.tacticalChanged(account);
			return;
		}
		try {
			// The factory is chosen on each call from the account type, so ICINGA accounts get the
			// Icinga tactical parser and all others get the Nagios one.
			Parser parser = ParserFactory.getParserFactory(account).getTacticalParser(account,ignoreCertificate);
			parser.parse(listener);
			account.setStatus(AccountStatus.OK);
			Log.d("TiNag", "RequestTactical::method() Account ["+account.getIndex()+"] OK");
			// The shared tactical refresh timestamp is stamped only after a parse that returned
			// without an exception.
			DataHelper.getInstance().setDateTactical(new Date());
		} catch (HostnameInvalidException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.URL_INVALID);
			Log.e("TiNag", "RequestTactical::method() Account ["+account.getIndex()+"] URL Invalid",e);
		} catch (AuthenticationFailedException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.AUTHENTICATION_FAILED);
			Log.e("TiNag", "RequestTactical::method() Account ["+account.getIndex()+"] Authentication failed",e);
		} catch (NoNagiosRespond e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.NO_NAGIOS_RESPOND);
			Log.e("TiNag", "RequestTactical::method() Account ["+account.getIndex()+"] No Nagios respond",e);
		} catch (CertificateException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.CERTIFICATE_ERROR);
			Log.e("TiNag", "RequestTactical::method() Account ["+account.getIndex()+"] Certificate exception",e);
		} catch ( TimeoutException e){
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.NO_NAGIOS_RESPOND);
			Log.e("TiNag", "RequestTactical::method() Request to Account ["+account.getIndex()+"] TIMEOUT",e);
		} catch (NagiosException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.AUTHENTICATION_FAILED);
			Log.e("TiNag", "RequestTactical::method() Account ["+account.getIndex()+"] Other Error",e);
		}
		// Reached after success and after every caught failure, so the listener gets one
		// tacticalChanged call per run that ends normally.
		if ( listener!=null) listener.tacticalChanged(account);
	}

	@Override
	public int uid() {
		// ThreadManager keys running jobs by this value, so a second tactical request for the same
		// account index is dropped while one runs. Index 3 gives 203, which stays distinct from
		// RunCommand's 303.
		return 200 + account.getIndex();
	}

	@Override
	public String getErrorMessage() {
		// Always null, so ThreadManager.done never raises onError for this job, and failures
		// surface only through the account's status and error.
		return null;
	}

}
