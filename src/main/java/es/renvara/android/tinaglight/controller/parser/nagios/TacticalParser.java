/*
 * Reads the Nagios tactical overview page and stores host statistics, service statistics and
 * monitoring performance for the account in DataHelper. parse scans the page and, on each section
 * marker, passes the same reader to a helper that consumes that section's lines and returns its
 * numbers; the version line goes to ULog. Each section is stored as soon as it is read. After the
 * scan, parse throws NoNagiosRespond if any of the three sections was not found, so a failed parse
 * can still leave earlier sections stored.
 */
package es.renvara.android.tinaglight.controller.parser.nagios;

import android.util.Log;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.exception.HostnameInvalidException;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.HostStatistics;
import es.renvara.android.tinaglight.model.MonitoringPerformance;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.ServiceStatitics;
import es.renvara.android.tinaglight.view.log.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

public class TacticalParser extends NagiosParser {
	
	
	public TacticalParser(NagiosAccount account,
			boolean ignoreCertificate) {
		super(account, ignoreCertificate);
	}

	/**
	 * Takes the first four hostHeader counts in page order: down, unreachable, up, pending.
	 * Returns null if fewer than four are found. Because \d* may match nothing, an empty capture
	 * makes parseInt throw NumberFormatException.
	 */
	protected HostStatistics readHosts(BufferedReader br) throws IOException {
		ArrayList<String> dataString;
		dataString = readLinesWithPattern(br, "class='hostHeader'>(\\d*)", 4);
		HostStatistics stats = null;
		if(dataString.size()>=4) { 
			stats = new HostStatistics();
			stats.setDown(Integer.parseInt(dataString.get(0)));
			stats.setUnreachable(Integer.parseInt(dataString.get(1)));
			stats.setUp(Integer.parseInt(dataString.get(2)));
			stats.setPending(Integer.parseInt(dataString.get(3)));
		}
		return stats;
	}
	
	/**
	 * Counts down six lines that start with <td, and only those lines use up a row. Rows 6 to 3
	 * hold timing triples and rows 2 and 1 hold whole-number counts; the value of rowsLeft when a
	 * match is found decides which setter receives it.
	 */
	protected MonitoringPerformance readPerf(BufferedReader br)throws IOException {
		Pattern p = Pattern.compile("<a.*class='perfItem'>([^<]*)</a>.*class='perfValue'>([^<]*)</a></td>");
		Matcher m;
		String line;
		StringTokenizer st;
		double[] times;
		int checkCount;
		MonitoringPerformance monperf = new MonitoringPerformance();
		int rowsLeft=6;
		// readLine runs before rowsLeft is tested, so one more line after the sixth row is read
		// and discarded.
		while((line = br.readLine())!=null && rowsLeft>0) {
			if(line.startsWith("<td")) {
				m = p.matcher(line);
				while(m.find()) {
					if(rowsLeft>2) {
						// The delimiter string is a set of characters, so spaces and slashes both
						// split: 0.01 / 2.50 / 0.35 gives 0.01, 2.50 and 0.35, and any tokens past
						// the third are ignored.
						st = new StringTokenizer(m.group(2), " / ");
						times = new double[3];
						if(st.hasMoreTokens()) {
							times[0] = Double.parseDouble(st.nextToken());
						} else {
							Log.e("TiNag", "TacticalParser::readPerf() no next token in line ["+line+"]");
							// A short value skips this match but rowsLeft still drops when the line
							// ends, so later items keep their slots.
							continue;
						}
						if(st.hasMoreTokens()) {
							times[1] = Double.parseDouble(st.nextToken());
						} else {
							Log.e("TiNag", "TacticalParser::readPerf() no next token in line ["+line+"]");
							continue;
						}
						if(st.hasMoreTokens()) {
							times[2] = Double.parseDouble(st.nextToken());
						} else {
							Log.e("TiNag", "TacticalParser::readPerf() no next token in line ["+line+"]");
							continue;
						}
						if(rowsLeft==6) {
							monperf.setServiceCheckExecutionTime(times);
						}
						if(rowsLeft==5) {
							monperf.setServiceCheckLatency(times);
						}
						if(rowsLeft==4) {
							monperf.setHostCheckExecutionTime(times);
						}
						if(rowsLeft==3) {
							monperf.setHostCheckLatency(times);
						} 
					} else {
						// Here the whole value must be an integer, or parseInt throws.
						checkCount = Integer.parseInt(m.group(2));
						if(rowsLeft==2) {
							monperf.setActiveHostServiceChecks(checkCount);
						}
						if(rowsLeft==1) {
							monperf.setPassiveHostServiceChecks(checkCount);
						}
					}
				}
				// A <td line with no match still uses up its row.
				rowsLeft--;
			}
		}					
		return monperf;
	}
	
	protected ServiceStatitics readServices(BufferedReader br) throws IOException {
		ServiceStatitics serviceStats = null;
		ArrayList<String> dataString;
		// Reads the five serviceHeader counts in the same way as readHosts: critical, warning,
		// unknown, ok, pending.
		dataString = readLinesWithPattern(br, "class='serviceHeader'>(\\d*)", 5);
		// Returns null unless all five are found.
		if(dataString.size()>=5) {
			serviceStats = new ServiceStatitics();
			serviceStats.setCritical(Integer.parseInt(dataString.get(0)));
			serviceStats.setWarning(Integer.parseInt(dataString.get(1)));
			serviceStats.setUnknown(Integer.parseInt(dataString.get(2)));
			serviceStats.setOk(Integer.parseInt(dataString.get(3)));
			serviceStats.setPending(Integer.parseInt(dataString.get(4)));
		}
		return serviceStats;
	}
	
	@Override
	public void parse(ParsingProgressListener listener) throws NagiosException {
		HttpEntity entity;
		BufferedReader br;
		boolean foundPerformance = false;
		boolean foundHosts = false;
		boolean foundServices = false;
		
		
		try {
			entity = makeRequestGET("/cgi-bin/tac.cgi");
			if(entity!=null) {
				br = new BufferedReader(new  InputStreamReader(entity.getContent()));
				String line;
				// Markers are tested in this order and at most one acts per line. A later repeat
				// of a marker reads and stores its section again.
				while((line = br.readLine())!=null) {
					if(line.contains("perfBox")) {
						// monitoring perfomance
						MonitoringPerformance monPerf = readPerf(br);
						DataHelper.getInstance().setMonitoringPerfomance(account, monPerf);
						foundPerformance = true;
					} else if(line.contains("hostTitle")) {
						HostStatistics stats = readHosts(br);
						if(stats!=null) {
							DataHelper.getInstance().setHostStatistics(account, stats);
							Log.d("TiNag", "TacticalParser::requestTactical() host stats set for ["+account.getAccountname()+"]");
							foundHosts = true;
						}
					} else if(line.contains("serviceTitle")) {
						ServiceStatitics stats =  readServices(br);
						if(stats!=null) {
							DataHelper.getInstance().setServiceStatistics(account, stats);
							foundServices = true;
						}
					} else if(line.contains("Nagios&reg")) {
						readVersion(line);
					}
				}
			}
		} catch (ClientProtocolException e) {
			Log.e("TiNag", "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e("TiNag", "IOException", e);
		} catch(IllegalArgumentException e) {
			throw new HostnameInvalidException();
		} 
		// The checks run in this order, so a page missing several sections is reported by the
		// first check that fails.
		if(!foundServices) {
			ULog.error("No service info found on tactical overview");
			throw new NoNagiosRespond();
		}
		if(!foundHosts) {
			ULog.error("No host info found on tactical overview");
			throw new NoNagiosRespond();
		}
		if(!foundPerformance) {
			ULog.error("No performance data found on tactical overview");
			throw new NoNagiosRespond();
		}
	}

	/**
	 * Takes the text between the first ';' and the first '<' on the line, minus the two characters
	 * just before the '<'. The '<' must sit at least three positions after the ';', or substring
	 * throws.
	 */
	protected void readVersion(String line) {
		int start = line.indexOf(";");
		int stop = line.indexOf("<");
		if(start!=-1 && stop!=-1) { 
			String v = line.substring(start+1, stop-2);
			ULog.setVersion(v);
		} else {
			ULog.info("Could not detect nagios version");
		}
		
	}
}
