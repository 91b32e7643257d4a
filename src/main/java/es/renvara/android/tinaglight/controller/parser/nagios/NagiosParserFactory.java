/*
 * Nagios implementation of ParserFactory. Each method builds a new parser bound to the given
 * account and certificate setting, and adds the host or service the parser works on. The service
 * list parser is given the host list that DataHelper holds for the account at the time of the
 * call.
 */
package es.renvara.android.tinaglight.controller.parser.nagios;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.parser.Parser;
import es.renvara.android.tinaglight.controller.parser.ParserFactory;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;

import java.util.ArrayList;

public class NagiosParserFactory extends ParserFactory {

	public Parser getTacticalParser(NagiosAccount account, boolean trustAllCertificates ) {
		return new TacticalParser(account, trustAllCertificates);
	}
	
	public Parser getHostListParser( NagiosAccount account, boolean trustAllCertificates ) {
		return new HostListParser( account, trustAllCertificates );
	}

	public Parser getServiceListParser( NagiosAccount account, boolean trustAllCertificates ) {
		// The host list is read when the parser is created, so hosts stored after this call are
		// not passed in.
		ArrayList<Host> hostlist = DataHelper.getInstance().getHostList(account);		
		return new ServiceListParser( account, trustAllCertificates, hostlist );
	}
	
	public Parser getExtraPageParser( NagiosAccount account, boolean trustAllCertificates, Host host, Service service ) {
		return new ExtraPageParser( account, trustAllCertificates, host, service );
	}
	
	public Parser getHostDetailParser(NagiosAccount account, boolean trustAllCertificates, Host host) {
		return new HostDetailParser( account, trustAllCertificates, host );
	}

	public Parser getServiceDetailParser(NagiosAccount account, boolean trustAllCertificates, Host host, Service service) {
		return new ServiceDetailParser( account, trustAllCertificates, host, service );
	}

}
