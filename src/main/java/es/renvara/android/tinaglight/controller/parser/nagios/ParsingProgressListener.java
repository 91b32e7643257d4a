/*
 * Callbacks for a parse run: progress given as a step of max, an error message, and notice of
 * which account's tactical, host, service or extra data has changed.
 */
package es.renvara.android.tinaglight.controller.parser.nagios;

import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;

public interface ParsingProgressListener {

	public void progress( int step, int max );
	
	public void parsingError( String message );
	
	public void tacticalChanged( NagiosAccount ac );
	public void hostDetailChanged( NagiosAccount ac, Host host );
	public void hostListChanged( NagiosAccount ac );
	public void serviceDetailChanged( NagiosAccount ac, Service service );
	public void serviceListChanged( NagiosAccount ac );
	public void extraChanged();
}
