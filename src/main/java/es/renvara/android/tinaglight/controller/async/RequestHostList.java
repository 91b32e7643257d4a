/*
 * Refreshes the host list of one Nagios account, but only while the account status is OK, so an
 * account left in ERROR is skipped until something such as RequestLists sets it back to OK. A
 * successful parse stamps the hosts date on the DataHelper singleton and notifies hostListChanged.
 * Failures set status ERROR with a matching AccountError. Only the generic NagiosException case
 * also stores a message, readable through getErrorMessage, and reports it through parsingError.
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
 * Request Host list
 * 
 */
public class RequestHostList implements AsyncMethod {

	/**
	 * Null until a generic NagiosException occurs; a later successful run does not clear it.
	 */
	private String error;
	private NagiosAccount account;

	private ParsingProgressListener listener;
	private boolean ignoreCertificate;

	public RequestHostList(NagiosAccount account,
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
			// Any other status makes method() return without parsing, logging or calling the
			// listener.
			if (account.getStatus() == AccountStatus.OK) {
				Log.d("TiNag",
						"RequestLists::method() Hosts for Account ["
								+ account.getIndex() + "] "
								+ account.getAccountname());
				Parser parser;

				parser = ParserFactory.getParserFactory(account)
						.getHostListParser(account, ignoreCertificate);
				parser.parse(listener);
				// The date is recorded only after parse returns without throwing, so it marks the
				// last successful host refresh.
				DataHelper.getInstance().setDateHosts(new Date());
				if (listener != null) {
					listener.hostListChanged(account);
				}
			}
		} catch (HostnameInvalidException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.URL_INVALID);
			Log.e("TiNag", "RequestHostList::method() Account ["
					+ account.getIndex() + "] Error", e);

		} catch (AuthenticationFailedException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.AUTHENTICATION_FAILED);
			Log.e("TiNag", "RequestHostList::method() Account ["
					+ account.getIndex() + "] Error", e);

		} catch (NoNagiosRespond e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.NO_NAGIOS_RESPOND);
			Log.e("TiNag", "RequestHostList::method() Account ["
					+ account.getIndex() + "] No Nagios respond", e);
		} catch (CertificateException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.CERTIFICATE_ERROR);
			Log.e("TiNag", "RequestHostList::method() Account ["
					+ account.getIndex() + "] No Nagios respond", e);

		} catch (NagiosException e) {
				account.setStatus(AccountStatus.ERROR);
				account.setError(AccountError.AUTHENTICATION_FAILED);
				Log.e("TiNag", "RequestHostList::method() Account ["
						+ account.getIndex() + "] Error", e);
				error = "Service list URL invalid. Please contact support@app.example for support.";
				if (listener != null) {
					listener.parsingError(error);
				}
		}
	}

	/**
	 * Account index plus 100, e.g. index 0 gives 100; RequestServiceList computes the same value.
	 */
	@Override
	public int uid() {
		return account.getIndex() + 100;
	}

	@Override
	public String getErrorMessage() {
		return error;
	}

}
