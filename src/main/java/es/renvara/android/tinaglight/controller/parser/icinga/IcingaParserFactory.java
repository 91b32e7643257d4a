/*
 * Supplies the Icinga parser for each request kind. The host list, service list, host detail and
 * service detail methods each build a new parser from the account, the certificate flag and any
 * host or service it targets.
 */
package es.renvara.android.tinaglight.controller.parser.icinga;

import es.renvara.android.tinaglight.controller.parser.Parser;
import es.renvara.android.tinaglight.controller.parser.ParserFactory;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;

public class IcingaParserFactory extends ParserFactory {

    /**
     * Icinga has no tactical parser here: this returns null, so callers must check for null before
     * calling parse().
     */
    @Override
    public Parser getTacticalParser(final NagiosAccount acc, boolean ignoreSSLCertificats) {
        return null;
    }

    @Override
    public Parser getHostListParser(final NagiosAccount acc, boolean ignoreSSLCertificats) {
        return new IcingaHostListParser(acc, ignoreSSLCertificats);
    }

    @Override
    public Parser getServiceListParser(final NagiosAccount acc, boolean ignoreSSLCertificats) {
        return new IcingaServiceListParser(acc, ignoreSSLCertificats);
    }

    /**
     * Returns null as well, so callers must check for null here too.
     */
    @Override
    public Parser getExtraPageParser(final NagiosAccount acc, boolean ignoreSSLCertificats, final Host host, final Service service) {
        return null;
    }

    @Override
    public Parser getHostDetailParser(final NagiosAccount acc, boolean ignoreSSLCertificats, final Host host) {
        return new IcingaHostDetailParser(acc, ignoreSSLCertificats, host);
    }

    @Override
    public Parser getServiceDetailParser(final NagiosAccount acc, boolean ignoreSSLCertificats, final Host host, final Service service) {
        return new IcingaServiceDetailParser(acc,ignoreSSLCertificats,host,service);
    }

}
