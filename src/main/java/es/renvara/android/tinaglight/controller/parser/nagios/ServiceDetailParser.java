/*
 * Fetches the Nagios extended-info page for one service of one host and fills the given Service
 * with acknowledge permissions, a StateInfo from two state tables, the comment list and an extra
 * link. parse reads the page line by line and, on each marker line, hands the same BufferedReader
 * to a reader method that consumes the following lines itself, so the outer loop resumes after
 * whatever that method read. readComments reads to the end of the stream, so parse never sees a
 * marker that comes after the comment title.
 */
package es.renvara.android.tinaglight.controller.parser.nagios;

import android.util.Log;

import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.Comment;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.StateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

public class ServiceDetailParser extends NagiosParser {

	/**
	 * parse writes its results into service; host is only read for its name in the request URL.
	 */
	private Service service;
	private Host host;
	
	public ServiceDetailParser(NagiosAccount account, boolean ignoreCertificate, Host host, Service service) {
		super(account, ignoreCertificate);
		this.host = host;
		this.service = service;
	}

	/**
	 * Returns the text between HREF=' and the next single quote, or null if either is missing; the
	 * 6 skips the length of HREF='. For example, a line with HREF='/extra/page' gives /extra/page.
	 * The match is case-sensitive.
	 */
	protected String readExtraLink(String line) {
		String ret = null;
		int start = line.indexOf("HREF='");
		if(start != -1) {
			int stop = line.indexOf("'", start+6);
			if(stop != -1) {
				Log.d("TiNag", "line:"+line+" start="+start+" stop="+stop);
				ret = line.substring(start+6, stop);
			}
		}
		return ret;
	}
	
	/**
	 * Reads to the end of the stream. Each line with a commentOdd or commentEven row becomes a
	 * Comment whose fields are taken from its td cell texts in order: entry time, author, text,
	 * ID, persistent, type, expires. Rows with fewer than seven cells are logged and skipped, and
	 * cells after the seventh are ignored.
	 */
	protected ArrayList<Comment> readComments(BufferedReader br) throws IOException {
		String line;
		// The non-greedy groups keep several cells on one line apart, so <td>a</td><td>b</td>
		// yields a and b.
		Pattern p = Pattern.compile("<td.*?>(.*?)</td>", Pattern.CASE_INSENSITIVE);
		Matcher m;
		ArrayList<String> data;
		Comment comm;
		ArrayList<Comment> commentList = new ArrayList<Comment>();
		
		while((line=br.readLine())!=null) {
			if(line.contains("commentOdd")||line.contains("commentEven")) {
				data = new ArrayList<String>();
				m = p.matcher(line);
				while(m.find()) {
					data.add(m.group(1));
				}
				if(data.size() >= 7) {
					comm = new Comment();
					comm.setEntryTime(data.get(0));
					comm.setAuthor(data.get(1));
					comm.setComment(data.get(2));
					comm.setCommentID(data.get(3));
					comm.setPersistent(data.get(4));
					comm.setType(data.get(5));
					comm.setExpires(data.get(6));
					commentList.add(comm);
				} else {
					Log.w("TiNag", "HostDetailParser::readComments() can't parse ["+line+"]");
				}
			}
		}
		return commentList;
	}
	
	protected void readStateInfoTable1(BufferedReader br, StateInfo detailInfo) throws IOException {
		// Expects the thirteen dataVal values of the first state table in page order; the indexes
		// below assume all thirteen came back.
		ArrayList<String> data = readLinesWithPattern(br, "<td CLASS='dataVal'>(.*)</td>", 13);
		detailInfo.setHostStatus(removeHTML(data.get(0)).trim());
		detailInfo.setStatusInformation(removeHTML(data.get(1).trim()));
		String perfData = removeHTML(data.get(2).trim());		
		// Only the part before the first semicolon is kept, so time=0.01s;1;2;0 becomes
		// time=0.01s.
		int idx = perfData.indexOf(";");
		if(idx>-1) {
			perfData=perfData.substring(0, idx);
		}
		detailInfo.setPerformanceData(perfData);
		detailInfo.setCurrentAttempt(removeHTML(data.get(3)).trim());
		detailInfo.setLastCheckTime(removeHTML(data.get(4)).trim());
		detailInfo.setCheckType(removeHTML(data.get(5)).trim());
		detailInfo.setCheckLatency(removeHTML(data.get(6)).trim());
		detailInfo.setNextCheck(removeHTML(data.get(7)).trim());
		detailInfo.setLastStateChange(removeHTML(data.get(8)).trim());
		detailInfo.setLastNotification(removeHTML(data.get(9)).trim());
		detailInfo.setFlapping(removeHTML(data.get(10)).trim());
		detailInfo.setScheduledDowntime(removeHTML(data.get(11)).trim());
		detailInfo.setLastUpdate(removeHTML(data.get(12)).trim());
	}
	
	protected void readStateInfoTable2(BufferedReader br, StateInfo detailInfo) throws IOException {
		// Each of the six flags is true only when its cell text contains ENABLED, matched
		// case-sensitively, so any other text counts as disabled.
		ArrayList<String> data = readLinesWithPattern(br, "<td CLASS='dataVal'>(.*)</td>", 6);	
		detailInfo.setActiveChecks(data.get(0).contains("ENABLED"));
		detailInfo.setPassiveChecks(data.get(1).contains("ENABLED"));
		detailInfo.setObsessing(data.get(2).contains("ENABLED"));
		detailInfo.setNotifications(data.get(3).contains("ENABLED"));
		detailInfo.setEventHandler(data.get(4).contains("ENABLED"));
		detailInfo.setFlapDetection(data.get(5).contains("ENABLED"));
	}
	
	@Override
	public void parse(ParsingProgressListener listener) throws NagiosException {
		HttpEntity entity;
		BufferedReader br;
		String line;
		StateInfo detailInfo = new StateInfo();

		// Both flags are reset first, so values from an earlier parse don't survive when the page
		// lacks the matching command links.
		service.setCanBeAcknowledged(false);
		service.setCanBeUnAcknowledged(false);
		
		try {
			entity = makeRequestGET("/cgi-bin/extinfo.cgi?type=2&host="+URLEncoder.encode(host.getName(), "utf-8")+"&service="+URLEncoder.encode(service.getName(), "utf-8"));
			if(entity!=null) {
				br = new BufferedReader(new  InputStreamReader(entity.getContent()));
				if(!isNagiosRespond(br)) {
					throw new NoNagiosRespond();
				}
				// The else-if chain acts on at most one marker per line, tested in this order.
				while((line=br.readLine())!=null) {
					if(line.contains("cmd_typ=34")) {
						service.setCanBeAcknowledged(true);
					} else if(line.contains("cmd_typ=52")) {
						service.setCanBeUnAcknowledged(true);
					} else if(line.contains("stateInfoTable1")) {
						readStateInfoTable1(br, detailInfo);
					} else if(line.contains("stateInfoTable2")) {
						readStateInfoTable2(br, detailInfo);
					} else if(line.contains("commentTitle")) {
						service.setCommentList(readComments(br));
					} else if(line.contains("action.gif")) {
						service.setExtraLink(readExtraLink(line));
					}
				}				
			}
			// This is set even when no entity came back, in which case the StateInfo stays empty.
			service.setStateInfo(detailInfo);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NoNagiosRespond();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NoNagiosRespond();
		}
	}

}
