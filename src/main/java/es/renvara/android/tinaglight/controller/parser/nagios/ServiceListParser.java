/*
 * Builds the host and service model from the Nagios status page for all hosts. parse skips to the
 * status title, then findTableRows buffers each top-level table row while noting status icons into
 * host and service flag tables, and passes the row to parseCells, which splits it into top-level
 * cell texts. A seven-cell row becomes a Service whose host is the one named in its first cell, or
 * the host of the preceding row when that cell is empty; activeHost carries that host between
 * calls. Every Service is also collected in serviceList, from which parse stores service
 * statistics for the account.
 */
package es.renvara.android.tinaglight.controller.parser.nagios;

import android.util.Log;

import es.renvara.android.tinaglight.DemoCondition;
import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.ServiceStatitics;
import es.renvara.android.tinaglight.model.ServiceStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

public class ServiceListParser extends NagiosParser implements DemoCondition {
	
	public final static int MAX_DEMO=3;
	 
	/**
	 * This list is the caller's own: new hosts are appended to it and existing ones are reused by
	 * name.
	 */
	private ArrayList<Host> hostList;
	
	/**
	 * checkForFlag fills these tables and parseCells reads them; only the presence of a FLAG_ key
	 * matters.
	 */
	Hashtable<Integer, Boolean> flagsHost;
    Hashtable<Integer, Boolean> flagsService;
    public static final int FLAG_NOTIFICATIONS = 1;
	public static final int FLAG_COMMENTS = 2;
	public static final int FLAG_CHECKS = 3;
	public static final int FLAG_ACKNOWLEDGE = 4;
	public static final int FLAG_DOWNTIME = 5;
	
	
	private Host activeHost;
	private ArrayList<Service> serviceList;

	public ServiceListParser(NagiosAccount account, boolean ignoreCertificate, ArrayList<Host> hosts) {
		super(account, ignoreCertificate);
		this.hostList = hosts;
		this.serviceList = new ArrayList<Service>();
	}
	
	/**
	 * The icon path is matched against the lowercased line, but the word service is matched
	 * case-sensitively against the original line: lines containing it mark the service, and all
	 * others mark the host.
	 */
	protected void checkForFlag(String line, String pattern, int flag) {
		if(line.toLowerCase().contains(pattern)) {
			if(line.contains("service")) {
				flagsService.put(flag, true);
			} else {
				flagsHost.put(flag, true);
			}
		}
	}
	
	public void findTableRows(BufferedReader br) throws IOException {
		String line;
		String lineBuffer = "";
		int depth = 0;
		
		flagsHost = new Hashtable<Integer, Boolean>(3);
		flagsService = new Hashtable<Integer, Boolean>(3);		
		
		while((line=br.readLine())!=null) {
			// A line is buffered only if a row was already open before it was read, so the line
			// holding the outermost <TR> is left out while the line with the closing </TR> is
			// kept.
			if(depth>0) {
				lineBuffer+=line;
			}
			// Icons are checked on every line, including lines between rows, so an icon seen after
			// one row closes counts toward the next row.
			checkForFlag(line, "/ndisabled.gif", FLAG_NOTIFICATIONS);
			checkForFlag(line, "/comment.gif", FLAG_COMMENTS);
			checkForFlag(line, "/disabled.gif", FLAG_CHECKS);
			checkForFlag(line, "/ack.gif", FLAG_ACKNOWLEDGE);
			checkForFlag(line, "/downtime.gif", FLAG_DOWNTIME);
			
			// Only a bare <TR> or </TR>, in any case, moves the depth; a tag with attributes such
			// as <tr class=x> is not counted.
			if(line.toUpperCase().contains("<TR>")) {
				depth++;
			}
			if(line.toUpperCase().contains("</TR>")) {
				// Depth never drops below zero, so a </TR> met at depth zero still sends the
				// buffer to parseCells.
				if(depth>0) {
					depth--;
				}
				if(depth==0) {
					parseCells(lineBuffer, flagsHost, flagsService);
					flagsHost.clear();
					flagsService.clear();
					lineBuffer="";
				}
			}
		}
	}
	
	/**
	 * Searches the list in order for an exact name match and returns null when no host matches.
	 */
	protected Host getHost(String name) {
		for(Host h : this.hostList) {
			if(h.getName().equals(name)) {
				return h;
			}
		}
		Log.d("TiNag", "host with name ["+name+"] NOT found");
		return null;
	}
	
	public ArrayList<Host> getHostList() {
		return this.hostList;
	}
	
	/**
	 * pos walks the row tag by tag. tdCount tracks nested td tags, so only the outermost cells
	 * become entries and inner markup stays in their text: <td>web01</td><td><b>x</b></td> gives
	 * web01 and the removeHTML form of <b>x</b>.
	 */
	public void parseCells(String line, Hashtable<Integer, Boolean> flagsHost, Hashtable<Integer, Boolean> flagsService) {
		int pos = 0;
		int tagPos;
		int tagPosStop;
		int beginTagPosStop = 0;
		int tdCount = 0;
		String tagName, dataString;
		ArrayList< String > data = new ArrayList< String >();
		
		while(pos<line.length()) {
			tagPos = line.indexOf("<", pos);
			tagPosStop = line.indexOf(">", pos+1);
			// Scanning stops once no further complete tag remains.
			if(tagPos==-1||tagPosStop==-1||tagPos+1>=line.length()||tagPosStop<tagPos) {
				pos=line.length();
			} else {
				// The tag name ends at the first space, so <td class='x'> counts as td.
				tagName = line.substring(tagPos+1, tagPosStop);
				int p = tagName.indexOf(" ");
				if(p>0) {
					tagName = tagName.substring(0, p);
				}
				if(tagName.equalsIgnoreCase("td")) {
					if(tdCount==0) {
						beginTagPosStop=tagPosStop+1;
					}
					tdCount++;
				}
				if(tagName.equalsIgnoreCase("/td")) {
					tdCount--;
					if(tdCount==0) {
						if(tagPos>beginTagPosStop) {
							dataString = line.substring(beginTagPosStop, tagPos);
							data.add(removeHTML(dataString));
						} else {
							data.add("");
						}
					}
				}
				pos=tagPosStop+1;
			}
		}
		if(data.size() == 7) {
			// found host
			if(!data.get(0).equals("")) {
				// A known host has its services cleared so that this page replaces them, and the
				// row's host flags are not applied to it. Only a newly created host gets an index
				// equal to its position in the list and the host flags of this row.
				activeHost = getHost(data.get(0));
				if(activeHost==null) {
					activeHost = new Host(data.get(0));
					activeHost.setIndex(hostList.size());
					getHostList().add(activeHost);
					if(flagsHost.containsKey(FLAG_CHECKS)) {
						activeHost.setCheckingDisabled(true);
					}
					if(flagsHost.containsKey(FLAG_NOTIFICATIONS)) {
						activeHost.setNotifcationsDisabled(true);
					}
					if(flagsHost.containsKey(FLAG_COMMENTS)) {
						activeHost.setHasComments(true);
					}
					if(flagsHost.containsKey(FLAG_ACKNOWLEDGE)) {
						activeHost.setAcknowledged(true);
					}
					if(flagsHost.containsKey(FLAG_DOWNTIME)) {
						activeHost.setInDowntime(true);
					}
				} else {
					activeHost.clearServiceList();
				}
			}
			// Any status text other than CRITICAL, WARNING, UNKNOWN or PENDING, compared ignoring
			// case, is treated as OK.
			ServiceStatus serviceStatus = ServiceStatus.OK;
			String status = data.get(2);
			if(status.equalsIgnoreCase("CRITICAL")) {
				serviceStatus = ServiceStatus.CRITICAL;
			} else if(status.equalsIgnoreCase("WARNING")) {
				serviceStatus = ServiceStatus.WARN;
			} else if(status.equalsIgnoreCase("UNKNOWN")) {
				serviceStatus = ServiceStatus.UNKNOWN;
			} else if(status.equalsIgnoreCase("PENDING")) {
				serviceStatus = ServiceStatus.PENDING;
			} 
			Service s = new Service(data.get(1), serviceStatus, data.get(3), data.get(4), data.get(6));
			// A row with an empty host cell depends on an earlier row having set activeHost. The
			// index is the service's zero-based position within its host.
			s.setIndex(activeHost.getServiceList().size());
			activeHost.addService(s);
			s.setHost(activeHost);
			if(flagsService.containsKey(FLAG_CHECKS)) {
				s.setCheckingDisabled(true);
			}
			if(flagsService.containsKey(FLAG_NOTIFICATIONS)) {
				s.setNotifcationsDisabled(true);
			}
			if(flagsService.containsKey(FLAG_COMMENTS)) {
				s.setHasComments(true);
			}
			if(flagsService.containsKey(FLAG_ACKNOWLEDGE)) {
				s.setAcknowledged(true);
			}
			if(flagsService.containsKey(FLAG_DOWNTIME)) {
				s.setInDowntime(true);
			}
			
			serviceList.add(s);
		}
	}

	@Override
	public void parse(ParsingProgressListener listener) throws NagiosException {
		HttpEntity entity;
		BufferedReader br;
		String line;
		
		try {
			entity = makeRequestGET("/cgi-bin/status.cgi?host=all&limit=0");
			if(entity!=null) {
				br = new BufferedReader(new  InputStreamReader(entity.getContent()));
				if(!isNagiosRespond(br)) {
					throw new NoNagiosRespond();
				}
				while((line=br.readLine())!=null) {
					// findTableRows reads the stream to its end, so this loop finishes right after
					// that call.
					if(line.contains("statusTitle")) {
						// first data-row found
						findTableRows(br);
					}
				}
			}			
		} catch (ClientProtocolException e) {
			Log.e("TiNag", "ServiceListParser::requestServiceList()", e);
			throw new NoNagiosRespond();
		} catch (IOException e) {
			Log.e("TiNag", "ServiceListParser::requestServiceList()", e);
			throw new NoNagiosRespond();
		}
		
		
		// Runs only after the page was read to its end.
		DataHelper.getInstance().setServiceStatistics(account, new ServiceStatitics(serviceList));
	}
	
}
