package es.renvara.android.tinaglight.controller.parser.icinga;

import es.renvara.android.tinaglight.controller.parser.Parser;
import es.renvara.android.tinaglight.model.NagiosAccount;

import java.io.BufferedReader;

/**
 * Base for all Icinga parsers; it only passes the account and the certificate setting on to
 * Parser.
 */
public abstract class IcingaParser extends Parser {


    public IcingaParser(final NagiosAccount acc, final boolean ignoreSSLCertificats) {
        super(acc, ignoreSSLCertificats);
    }

    
    /**
     * icinga responds carry no content marker to check, so every respond is accepted.
     */
    protected boolean isIcingaRespond(BufferedReader reader) {
        return true;
    }
}
