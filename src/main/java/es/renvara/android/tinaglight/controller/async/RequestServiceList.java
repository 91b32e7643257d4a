/*
 * Refreshes the service list of one Nagios account, and only while its status is OK, so it does
 * nothing after an earlier failure until something sets OK again, as RequestLists does on success.
 * Success records the services date in the DataHelper singleton and calls serviceListChanged. On
 * failure the account gets ERROR and a matching AccountError, and no listener callback is made.
 * For an invalid URL, failed authentication and generic parser errors, a user-facing message is
 * also kept through setError for getError to return.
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
import es.renvara.android.tinaglight.model.AccountError;
import es.renvara.android.tinaglight.model.AccountStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;

import java.util.Date;

/**
 * Request Service list
 * 
 */
public class RequestServiceList implements AsyncMethod {

	/**
	 * Set only by the URL, authentication and generic failure branches; NoNagiosRespond and
	 * certificate failures, and a later success, leave it unchanged.
	 */
	private String error;
	private NagiosAccount account;
	private ParsingProgressListener listener;
	private boolean ignoreCertificate;

	public RequestServiceList(NagiosAccount account,
			ParsingProgressListener listener, boolean ignoreCert) {
		super();
		this.account = account;
		this.listener = listener;
		this.ignoreCertificate = ignoreCert;
	}

	@Override
	public String identify() {
		return "RequestLists for [" + account.getAccountname() + "]";
	}

	@Override
	public void method() {
		try {
			// When the status is not OK the call returns silently, with no log, date change or
			// listener call.
			if (account.getStatus() == AccountStatus.OK) {
			Log.d("TiNag",
					"RequestLists::method() Services for Account ["
							+ account.getIndex() + "] "
							+ account.getAccountname());
			Parser parser;

			parser = ParserFactory.getParserFactory(account)
					.getServiceListParser(account, ignoreCertificate);
			parser.parse(listener);
			// Stamped only after parse returns normally; unlike RequestLists, the tactical date is
			// not touched here.
			DataHelper.getInstance().setDateServices(new Date());
			if (listener != null) {
				listener.serviceListChanged(account);
			}
			}
		} catch (HostnameInvalidException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.URL_INVALID);
			Log.e("TiNag", "RequestServiceList::method() Account ["
					+ account.getIndex() + "] Error", e);
			setError("Service list URL invalid. Please contact support@app.example for support.");
		} catch (AuthenticationFailedException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.AUTHENTICATION_FAILED);
			Log.e("TiNag", "RequestServiceList::method() Account ["
					+ account.getIndex() + "] Error", e);
			setError("Authentication failed.");
		} catch (NoNagiosRespond e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.NO_NAGIOS_RESPOND);
			Log.e("TiNag", "RequestServiceList::method() Account ["
					+ account.getIndex() + "] No Nagios respond", e);
		} catch (CertificateException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.CERTIFICATE_ERROR);
			Log.e("TiNag", "RequestServiceList::method() Account ["
					+ account.getIndex() + "] No Nagios respond", e);
		} catch (NagiosException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.AUTHENTICATION_FAILED);
			Log.e("TiNag", "RequestServiceList::method() Account ["
					+ account.getIndex() + "] Error", e);
			setError("Parsing failed, please contact support@app.example for support.");
		}
	}

	/**
	 * Account index plus 100, e.g. index 4 gives 104, the same as RequestHostList.
	 */
	@Override
	public int uid() {
		return account.getIndex() + 100;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

}
