/*
 * Performs a full refresh of one Nagios account: the host list first, then the service list, each
 * read by a parser from the account's ParserFactory. Unlike RequestHostList and
 * RequestServiceList, it runs whatever the current status is. On full success it sets the account
 * back to OK, which lets those gated requests run again. Every failure sets status ERROR and a
 * matching AccountError, and no listener callback is made for it.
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
 * Request Host and Service lists
 * 
 */
public class RequestLists implements AsyncMethod {

	private NagiosAccount account;

	private ParsingProgressListener listener;
	private boolean ignoreCertificate;

	public RequestLists(NagiosAccount account,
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
			Log.d("TiNag",
					"RequestLists::method() Getting hosts for Account ["
							+ account.getIndex() + "] "
							+ account.getAccountname());
			Parser parser;

			// Hosts are parsed first; if this throws, the service parse below is skipped and the
			// hosts date stays unchanged.
			parser = ParserFactory.getParserFactory(account)
					.getHostListParser(account, ignoreCertificate);
			parser.parse(listener);
			DataHelper.getInstance().setDateHosts(new Date());
			if (listener != null) {
				listener.hostListChanged(account);
			}

			Log.d("TiNag",
					"RequestLists::method() Getting services for Account ["
							+ account.getIndex() + "] "
							+ account.getAccountname());
			// The factory is looked up again for the service parser; hostListChanged has already
			// fired by now, so a service failure leaves hosts updated but services stale.
			parser = ParserFactory.getParserFactory(account)
					.getServiceListParser(account, ignoreCertificate);
			parser.parse(listener);
			DataHelper.getInstance().setDateServices(new Date());
			// The tactical timestamp and tacticalChanged are driven by the service list parse; no
			// separate tactical parser runs here.
			DataHelper.getInstance().setDateTactical(new Date());
			// OK is set only when both parses complete, e.g. a host parse success followed by
			// NoNagiosRespond on services ends in ERROR with NO_NAGIOS_RESPOND.
			account.setStatus(AccountStatus.OK);
			if (listener != null) {
				listener.serviceListChanged(account);
				listener.tacticalChanged(account);
			}
		} catch (HostnameInvalidException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.URL_INVALID);
			Log.e("TiNag", "RequestLists::method() Account ["
					+ account.getIndex() + "] Error", e);

		} catch (AuthenticationFailedException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.AUTHENTICATION_FAILED);
			Log.e("TiNag", "RequestLists::method() Account ["
					+ account.getIndex() + "] Error", e);

		} catch (CertificateException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.CERTIFICATE_ERROR);
			Log.e("TiNag", "RequestLists::method() Account ["
					+ account.getIndex() + "] No Nagios respond", e);

		} catch (NoNagiosRespond e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.NO_NAGIOS_RESPOND);
			Log.e("TiNag", "RequestLists::method() Account ["
					+ account.getIndex() + "] No Nagios respond", e);
		} catch (NagiosException e) {
			account.setStatus(AccountStatus.ERROR);
			account.setError(AccountError.AUTHENTICATION_FAILED);
			Log.e("TiNag", "RequestLists::method() Account ["
					+ account.getIndex() + "] Error", e);
		}

	}

	/**
	 * Account index plus 900, e.g. index 1 gives 901.
	 */
	@Override
	public int uid() {
		return account.getIndex() + 900;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

}
