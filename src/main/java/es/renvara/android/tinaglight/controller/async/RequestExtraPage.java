/*
 * Fetches an extra page for one host, and optionally one service, of a Nagios account, using the
 * parser that ParserFactory picks for that account. Parser failures become an ERROR status plus a
 * specific AccountError on the shared account object. The progress listener is told the extra data
 * changed whether or not parsing succeeded. It is meant to run through AsyncInvocator, whose
 * thread calls method().
 */
package es.renvara.android.tinaglight.controller.async;

import android.util.Log;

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
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;

/**
 * Request Extra page data
 * 
 */
public class RequestExtraPage implements AsyncMethod {

    /**
     * Stays null when the host-only constructor is used, and is then passed to the parser as null.
     */
    private Service service;
    private Host host;
    private NagiosAccount account;
    private boolean ignoreCertificate;
    private ParsingProgressListener listener;

    public RequestExtraPage(NagiosAccount account, Host host,
	    ParsingProgressListener listener, boolean ignoreCert) {
	super();
	this.account = account;
	this.host = host;
	this.listener = listener;
	ignoreCertificate = ignoreCert;
    }

    public RequestExtraPage(NagiosAccount account, Host host, Service service,
	    ParsingProgressListener listener, boolean ignoreCert) {
	super();
	this.account = account;
	this.host = host;
	this.listener = listener;
	ignoreCertificate = ignoreCert;
	this.service = service;
    }

    @Override
    public String identify() {
	return "RequestHostDetail for [" + account.getAccountname() + "]";
    }

    @Override
    public void method() {
	try {
	    Parser parser;

	    // The factory is looked up from the account on every call, and the host and the possibly
	    // null service are handed to the parser unchanged.
	    parser = ParserFactory.getParserFactory(account).getExtraPageParser(
		    account, ignoreCertificate, host, service);
	    parser.parse(listener);
	} catch (HostnameInvalidException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.URL_INVALID);
	    Log.e("TiNag", "RequestExtraPage::method() Account ["
		    + account.getIndex() + "] Error", e);
	} catch (AuthenticationFailedException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.AUTHENTICATION_FAILED);
	    Log.e("TiNag", "RequestExtraPage::method() Account ["
		    + account.getIndex() + "] Error", e);
	} catch (CertificateException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.CERTIFICATE_ERROR);
	    Log.e("TiNag", "RequestExtraPage::method() Account ["
		    + account.getIndex() + "] No Nagios respond", e);
	} catch (NoNagiosRespond e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.NO_NAGIOS_RESPOND);
	    Log.e("TiNag", "RequestExtraPage::method() Account ["
		    + account.getIndex() + "] No Nagios respond", e);
	} catch (NagiosException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.AUTHENTICATION_FAILED);
	    Log.e("TiNag", "RequestExtraPage::method() Account ["
		    + account.getIndex() + "] Error", e);
	}
	// Runs after both success and failure, so listeners must read the account status to tell which
	// happened; a success leaves the status unchanged.
	if (listener != null) {
	    listener.extraChanged();
	}
    }

    /**
     * Account index plus 600, e.g. index 3 gives 603.
     */
    @Override
    public int uid() {
	return account.getIndex() + 600;
    }

    @Override
    public String getErrorMessage() {
	return null;
    }
}
