/*
 * Picks the family of parsers matching an account's server type and hands out one parser per page
 * kind: tactical overview, service and host lists, host and service details, and extra pages. Each
 * static getter returns a new factory instance.
 */
package es.renvara.android.tinaglight.controller.parser;

import es.renvara.android.tinaglight.controller.parser.icinga.IcingaParserFactory;
import es.renvara.android.tinaglight.controller.parser.nagios.NagiosParserFactory;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;

public abstract class ParserFactory {
	
	public static ParserFactory getNagiosParserFactory(){
		return new NagiosParserFactory();
	}
	
	public static ParserFactory getIcingaParserFactory(){
		return new IcingaParserFactory();
	}
	
	public static ParserFactory getParserFactory(final NagiosAccount account){
		// Only ICINGA selects the Icinga factory; every other account type gets the Nagios
		// factory.
		return account.getAccountType() == NagiosAccount.AccountType.ICINGA ? getIcingaParserFactory() : getNagiosParserFactory() ;
	}
	
	public abstract Parser getTacticalParser(final NagiosAccount account, boolean ignoreCertificate);
	
	public abstract Parser getServiceListParser(final NagiosAccount account, boolean ignoreCertificate);
	
	public abstract Parser getHostListParser(NagiosAccount account, boolean ignoreCertificate);
	
	public abstract Parser getHostDetailParser(NagiosAccount account, boolean ignoreCertificate, Host host);
	
	public abstract Parser getServiceDetailParser(NagiosAccount account, boolean ignoreCertificate, Host host, Service service);
	
	public abstract Parser getExtraPageParser(NagiosAccount account, boolean ignoreCertificate, Host host, Service service);
}
