/*
 * Downloads the host status table from Icinga as semicolon-separated CSV and turns each data row
 * into a Host with a mapped HostStatus. The resulting list, and HostStatistics built from it, are
 * stored in the DataHelper singleton for this account, replacing any earlier list under the same
 * account name.
 */
package es.renvara.android.tinaglight.controller.parser.icinga;

import android.util.Log;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.controller.parser.nagios.ParsingProgressListener;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.HostStatistics;
import es.renvara.android.tinaglight.model.HostStatus;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.log.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

public class IcingaHostListParser extends IcingaParser {
    
    public IcingaHostListParser(NagiosAccount account, boolean ignoreCertificate) {
        super(account, ignoreCertificate);
    }

    @Override
    public void parse(ParsingProgressListener progressListener) throws NagiosException {
        ArrayList<Host> list = new ArrayList<Host>();
        try {
            HttpEntity entity = makeRequestGET("/cgi-bin/status.cgi?hostgroup=all&style=hostdetail&nostatusheader&csvoutput");
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                // The first line is the CSV header and is only logged; reading it here makes the
                // loop start at the first data row.
                String line = reader.readLine();
                Log.d("TiNag", "IcingaHostListParser::parse() "+line);
                while ((line = reader.readLine()) != null) {
                    Log.d("TiNag", "IcingaHostListParser::parse() "+line);
                    try {
                        // Only the first two fields are used, host name and status, with single
                        // quotes stripped from each. For example, a row 'web1';'DOWN';... yields
                        // host web1 with status DOWN.
                        StringTokenizer st = new StringTokenizer(line, ";");
                        String hostname = st.nextToken().replace("'", "");
                        String status = st.nextToken().replace("'", "");
                        Host host = new Host(hostname);
                        // The index is the list size before the add, so hosts are numbered 0, 1, 2
                        // in response order.
                        host.setIndex(list.size());
                        // Matching ignores case. UP, and any text not listed below, falls back to
                        // UP.
                        HostStatus hostStatus = HostStatus.UP;
                        if (status.equalsIgnoreCase("DOWN")) {
                            hostStatus = HostStatus.DOWN;
                        } else if (status.equalsIgnoreCase("PENDING")) {
                            hostStatus = HostStatus.PENDING;
                        } else if (status.equalsIgnoreCase("UNREACHABLE")) {
                            hostStatus = HostStatus.UNREACHABLE;
                        }
                        host.setStatus(hostStatus);
                        list.add(host);
                    } catch (NoSuchElementException e) {
                        throw new NoNagiosRespond();
                    }
                }
            } else {
                // A missing entity is only logged. Execution still reaches the DataHelper calls
                // below, which then store an empty list and statistics built from it.
                Log.e("TiNag", "IcingaHostListParser::parse() request failed");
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
        DataHelper.getInstance().getHostList().put(account.getAccountname(), list);
        DataHelper.getInstance().setHostStatistics(account, new HostStatistics(list));
        Log.d("TiNag", "IcingaHostListParser::parse() adding "+list.size()+" hosts to account ["+account.getAccountname()+"]");
    }
}
