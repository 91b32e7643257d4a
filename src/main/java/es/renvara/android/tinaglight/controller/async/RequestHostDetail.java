/*
 * Loads detail for a single host of a Nagios account through the account's ParserFactory parser,
 * feeding progress to an optional ParsingProgressListener. Any caught parser exception is mapped
 * onto the account as status ERROR with a matching AccountError and logged under the TiNag tag.
 * Afterwards hostDetailChanged is always sent with the account and host, so the receiver sees both
 * outcomes.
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

/**
 * Request Host details method
 * 
 */
public class RequestHostDetail implements AsyncMethod {

    private Host host;
    private NagiosAccount account;
    private boolean ignoreCertificate;
    private ParsingProgressListener listener;

    public RequestHostDetail(NagiosAccount account, Host host,
	    ParsingProgressListener listener, boolean ignoreCert) {
	super();
	this.account = account;
	this.host = host;
	this.listener = listener;
	ignoreCertificate = ignoreCert;
    }

    @Override
    public String identify() {
	return "RequestHostDetail for [" + account.getAccountname() + "]";
    }

    @Override
    public void method() {
	try {
	    Parser parser;

	    // The host tells the parser which detail to read; the same account both selects the
	    // factory and is passed to the parser.
	    parser = ParserFactory.getParserFactory(account)
		    .getHostDetailParser(account, ignoreCertificate, host);
	    parser.parse(listener);
	} catch (HostnameInvalidException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.URL_INVALID);
	    Log.e("TiNag", "RequestHostDetail::method() Account ["
		    + account.getIndex() + "] Error", e);
	} catch (AuthenticationFailedException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.AUTHENTICATION_FAILED);
	    Log.e("TiNag", "RequestHostDetail::method() Account ["
		    + account.getIndex() + "] Error", e);
	} catch (CertificateException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.CERTIFICATE_ERROR);
	    Log.e("TiNag", "RequestHostDetail::method() Account ["
		    + account.getIndex() + "] No Nagios respond", e);
	} catch (NoNagiosRespond e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.NO_NAGIOS_RESPOND);
	    Log.e("TiNag", "RequestHostDetail::method() Account ["
		    + account.getIndex() + "] No Nagios respond", e);
	} catch (NagiosException e) {
	    account.setStatus(AccountStatus.ERROR);
	    account.setError(AccountError.AUTHENTICATION_FAILED);
	    Log.e("TiNag", "RequestHostDetail::method() Account ["
		    + account.getIndex() + "] Error", e);
	}
	// A successful parse does not touch the account status, so an earlier ERROR stays until some
	// other request resets it.
	if (listener != null) {
	    listener.hostDetailChanged(account, host);
	}

    }

    /**
     * Account index plus 400, e.g. index 2 gives 402, the same value RequestServiceDetail returns
     * for that account.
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
