/*
 * Loads detail for one service on one host of a Nagios account through the parser that the
 * account's ParserFactory supplies, reporting progress to an optional listener. The caught
 * NagiosException types become an ERROR status and a specific AccountError on the account and are
 * logged, and none of them leaves method(). When the parse ends, successfully or not,
 * serviceDetailChanged receives the account and service so the caller can refresh.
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
 * Request Service details method
 * 
 */
public class RequestServiceDetail implements AsyncMethod {

    private Host host;
    private NagiosAccount account;
    private ParsingProgressListener listener;
    private boolean ignoreCertificate;
    /**
     * Both host and service go to the parser, but the callback reports only the service.
     */
    private Service service;

    public RequestServiceDetail(NagiosAccount account, Host host,
	    Service service, ParsingProgressListener listener,
	    boolean ignoreCertificate) {
	super();
	this.account = account;
	this.host = host;
	this.listener = listener;
	this.service = service;
	this.ignoreCertificate = ignoreCertificate;
    }

    @Override
    public String identify() {
	return "RequestHostDetail for [" + account.getAccountname() + "]";
    }

    @Override
    public void method() {
	try {
	    Parser parser;

	    // ignoreCertificate is forwarded to the parser unchanged; how it is used depends on the
	    // parser the factory returns.
	    parser = ParserFactory.getParserFactory(account)
		    .getServiceDetailParser(account, ignoreCertificate,
			    host, service);
	    parser.parse(listener);
	} catch (HostnameInvalidException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.URL_INVALID);
	    Log.e("TiNag", "RequestServiceDetail::method() Account ["
		    + account.getIndex() + "] Error", e);
	} catch (AuthenticationFailedException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.AUTHENTICATION_FAILED);
	    Log.e("TiNag", "RequestServiceDetail::method() Account ["
		    + account.getIndex() + "] Error", e);
	} catch (NoNagiosRespond e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.NO_NAGIOS_RESPOND);
	    Log.e("TiNag", "RequestServiceDetail::method() Account ["
		    + account.getIndex() + "] No Nagios respond", e);
	} catch (CertificateException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.CERTIFICATE_ERROR);
	    Log.e("TiNag", "RequestServiceDetail::method() Account ["
		    + account.getIndex() + "] No Nagios respond", e);
	} catch (NagiosException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.AUTHENTICATION_FAILED);
	    Log.e("TiNag", "RequestServiceDetail::method() Account ["
		    + account.getIndex() + "] Error", e);
	}
	// Sent after both outcomes; the account status, not this call, tells the listener whether the
	// detail was loaded.
	if (listener != null) {
	    listener.serviceDetailChanged(account, service);
	}

    }

    /**
     * Account index plus 400, e.g. index 5 gives 405, matching RequestHostDetail for the same
     * account.
     */
    @Override
    public int uid() {
	return account.getIndex() + 400;
    }

    @Override
    public String getErrorMessage() {
	return null;
    }
}
