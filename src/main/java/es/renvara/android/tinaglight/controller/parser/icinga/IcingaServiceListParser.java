/*
 * Downloads every service's status from Icinga as semicolon-separated CSV and builds a Service per
 * row. Each service is attached to its matching Host from the account's cached host list. Every
 * service, attached or not, feeds the ServiceStatitics stored in DataHelper for the account.
 * Services find their hosts only if the host list was stored before this parser is created.
 */
package es.renvara.android.tinaglight.controller.parser.icinga;

import android.util.Log;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.parser.nagios.ParsingProgressListener;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.ServiceStatitics;
import es.renvara.android.tinaglight.model.ServiceStatus;
import es.renvara.android.tinaglight.view.log.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

public class IcingaServiceListParser extends IcingaParser {
    private List<Host> hostList;
    

    public IcingaServiceListParser(final NagiosAccount account, final boolean ignoreCertificate) {
        super(account, ignoreCertificate);
        // Keeps the reference DataHelper returns at construction. A later host list parse puts a
        // new list object, which this parser will not see.
        this.hostList = DataHelper.getInstance().getHostList(account);
    }

    @Override
    public void parse(ParsingProgressListener listener) throws NagiosException {
        List<Service> services = new Vector<Service>();
        
        try {
            HttpEntity entity = makeRequestGET("/cgi-bin/status.cgi?host=all&nostatusheader&csvoutput");
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                // Discards the CSV header so the loop reads data rows only.
                String line = reader.readLine();
                while ((line = reader.readLine()) != null) {
                    try {
                        // Six fields are required: host, service, status, last check, duration and
                        // message. Any further fields are ignored, and single quotes are stripped
                        // anywhere in a field, including inside the message text.
                        StringTokenizer st = new StringTokenizer(line, ";");
                        String hostname = st.nextToken().replace("'", "");
                        String servicename = st.nextToken().replace("'", "");
                        String status = st.nextToken().replace("'", "");
                        String lastCheck = st.nextToken().replace("'", "");
                        String duration = st.nextToken().replace("'", "");
                        String message = st.nextToken().replace("'", "");
                        // Matches are case-sensitive. OK, and any unlisted text, stays OK, while
                        // WARNING maps to WARN.
                        ServiceStatus serviceStatus = ServiceStatus.OK;
                        if (status.equals("CRITICAL")) {
                            serviceStatus = ServiceStatus.CRITICAL;
                        }
                        if (status.equals("PENDING")) {
                            serviceStatus = ServiceStatus.PENDING;
                        }
                        if (status.equals("UNKNOWN")) {
                            serviceStatus = ServiceStatus.UNKNOWN;
                        }
                        if (status.equals("WARNING")) {
                            serviceStatus = ServiceStatus.WARN;
                        }
                        Host host = getHost(hostname);
                        Service service = new Service(servicename,serviceStatus,lastCheck,duration, message);
                        // A service whose host is not in the cached list is not attached, but it
                        // is still counted in the statistics. The index is the host's service
                        // count before adding, so each host's services are numbered 0, 1, 2 in
                        // response order.
                        if (host != null) {
                            service.setHost(host);
                            service.setIndex(host.getServiceList().size());
                            host.addService(service);
                        }
                        services.add(service);
                    } catch (NoSuchElementException e) {
                        throw new NoNagiosRespond();
                    }
                }
            }
        } catch (ClientProtocolException e) {
            Log.e("TiNag", "HostListParser()::requestServiceList()", e);
            ULog.error("Exception:" + e);
            throw new NoNagiosRespond();
        } catch (IOException e) {
            Log.e("TiNag", "HostListParser()::requestServiceList()", e);
            ULog.error("Exception:" + e);
            throw new NoNagiosRespond();
        }
        // When the request returns no entity, this is reached with an empty list, so the
        // statistics are built from no services.
        DataHelper.getInstance().setServiceStatistics(account, new ServiceStatitics(services));
    }
    
    /**
     * Linear search with an exact, case-sensitive name match. It returns the first host found, or
     * null, which parse() treats as an unknown host.
     */
    protected Host getHost(final String name) {
        Host h = null;
        Iterator<Host> iterator = hostList.iterator();
        while (iterator.hasNext()) {
            h = iterator.next();
            if ( h.getName().equals(name)) {
                return h;
            }
        }
        return null;
    }
}
