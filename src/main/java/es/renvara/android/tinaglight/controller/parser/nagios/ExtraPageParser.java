/*
 * Fetches the extra (graph) page linked from a host, or from a service when one is given, and
 * rebuilds that object's graph list from it. parse requests the page with makeRequestGET and
 * clears the target list. It then scans the page line by line until an end marker or the end of
 * the stream. A "<strong>" line and the line after it fill the serviceName, timeSpan and dates
 * fields through readInfoHost and readInfoTime. Each later graph line becomes a GraphInfo that
 * carries those labels, so an info block must come before the graphs it describes.
 */
package es.renvara.android.tinaglight.controller.parser.nagios;

import android.util.Log;

import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.GraphInfo;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.view.log.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

public class ExtraPageParser extends NagiosParser {

	public ExtraPageParser(NagiosAccount account, boolean trustAllCertificates,Host host, Service service) {
		super(account, trustAllCertificates);
		this.host = host;
		this.service = service;
	}

	// fields
	private Host host;
	private Service service;
	/**
	 * serviceName, timeSpan and dates are shared between the readers and parse. Each graph gets
	 * the values from the last info block read above it, and they stay null until one is read.
	 */
	private String serviceName;
	private String timeSpan;
	private String dates;


	@Override
	public void parse( ParsingProgressListener listener ) throws NagiosException {

		// The service's link wins only when a service was given and its link is non-null;
		// otherwise the host's link is used.
		String path = host.getExtraLink();
		if ( service != null && service.getExtraLink() != null ) {
			path = service.getExtraLink();
		}

		Log.d("TiNag","requesting extras at: " + path);

		HttpEntity responseEntity = null;
		try {
			responseEntity = this.makeRequestGET(path, true);

			if (responseEntity != null) {

				// the page read now replaces the graphs read before
				if ( service == null ) {
					host.setGraphList(new ArrayList<GraphInfo>());
				} else {
					service.setGraphList(new ArrayList<GraphInfo>());
				}

				BufferedReader buffReader = new BufferedReader( new InputStreamReader(responseEntity.getContent()));

				String line;
				while ((line = buffReader.readLine()) != null) {

					if (line.contains("class=\"graph\"")) {

						// add graph
						String url = readGraphLink(line);
						if ( service == null ) {
							host.addGraph( new GraphInfo(url, serviceName,timeSpan,dates) );
						} else {
							service.addGraph( new GraphInfo(url, serviceName,timeSpan,dates) );
						}
					} else if ( line.contains("<strong>") ) {
						readInfoHost( line );
						// The time line is expected right after the "<strong>" line. Reading it
						// here consumes it, so it is never checked for a graph or the end marker.
						String nextline = buffReader.readLine();
						readInfoTime( nextline );
					} else if ( line.contains("<!-- Graph Content End-->") ) {
						// done
						break;
					}
				}

			} else {
				Log.e("TiNag", "no response " +path);
			}
		} catch (ClientProtocolException e) {
			Log.e( "TiNag", "HostListParser()::requestServiceList()",e);
			ULog.error(e);
			throw new NoNagiosRespond();
		} catch (IOException e) {
			Log.e( "TiNag", "HostListParser()::requestServiceList()",e);
			ULog.error(e);
			throw new NoNagiosRespond();
		}

		if ( host.getGraphList() != null ) {
			ULog.debug("We found [" +host.getGraphList().size()+"] graphs");
		}

	}


	protected void readInfoHost(String line)
	{
		// The greedy group runs to the last "<p>" on the line, so the name is everything between
		// the label and that tag.
		Pattern p = Pattern.compile("<strong>Service: </strong>(.*)<p>");
		Matcher m = p.matcher(line);
		if ( m.find() ) {
			serviceName = m.group(1);
		} else {
			Log.i("TiNag", "Unable to find pattern in extra page line ["+line+"]");
		}
	}

	protected void readInfoTime(String line)
	{
		// Group 1 is greedy up to the last "</strong>" and group 2 is the rest of the line. For
		// example, "<strong>Last 4 Hours</strong> a to b" gives timeSpan "Last 4 Hours" and dates
		// " a to b".
		Pattern p = Pattern.compile("<strong>(.*)</strong>(.*)$");
		Matcher m = p.matcher(line);
		if ( m.find() ) {
			timeSpan = m.group(1);
			dates = m.group(2);
		} else {
			Log.i("TiNag","no match time");
		}
	}

	/**
	 * Extracts the image address from the src attribute of a graph line.
	 */
	protected String readGraphLink(String line) {
		String url = null;
		int start = line.indexOf("src=");
		if ( start != -1 ) {
			// start + 5 skips the five characters of `src="`. For `<img src="/g.png">` the url is
			// "/g.png". The search for the closing quote starts one character later, so an empty
			// src yields no url. Without a match the result is null.
			int stop = line.indexOf("\"", start + 6);
			if ( stop != -1 ) {
				Log.d("TiNag","line:" +line +" start="+start + " stop="+stop);
				url = line.substring(start + 5,stop);
			}
		}
		return url;
	}


}
