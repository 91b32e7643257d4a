/*
 * Loads the extended info page of one host and writes onto that Host its acknowledge permissions,
 * its state details, its comments and its extra link. parse first lets isNagiosRespond consume
 * lines up to the Nagios footer, and then scans the rest for marker lines. The table and comment
 * readers take further lines from the same reader, so each section is only seen if its marker
 * follows the previous one. readComments reads to the end of the stream, so nothing after the
 * comment title reaches parse's own loop.
 */
package es.renvara.android.tinaglight.controller.parser.nagios;

import android.util.Log;

import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.Comment;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.StateInfo;
import es.renvara.android.tinaglight.view.log.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

public class HostDetailParser extends NagiosParser {

	public HostDetailParser( NagiosAccount account, boolean trustAllCertificates, Host host ) {
		super(account, trustAllCertificates);
		this.host = host;
	}
	
	// fields
	private Host host;
	
	/**
	 * parse comments
	 * @param reader
	 */
	protected ArrayList<Comment> readComments( BufferedReader reader ) throws IOException {

		String line;
		
        ArrayList<String> data = null;
        // The lazy groups split a line holding several cells into one value per td. Lines are read
        // to the end of the stream, so this must be the last section parsed.
        final Pattern p = Pattern.compile("<td.*?>(.*?)</td>", Pattern.CASE_INSENSITIVE);
        
        ArrayList<Comment> commentList = new ArrayList<Comment>();
        
        while( (line=reader.readLine()) != null ) {
        	if ( line.contains("commentOdd") || line.contains("commentEven") ) {
        		data = new ArrayList<String>();
        		Matcher m = p.matcher(line);
        		while( m.find() ) {
        			data.add( m.group(1) );
        		}
        		// A row needs at least 7 cells on its own line, in the order entry time, author,
        		// comment, ID, persistent, type and expires. Any further cells are ignored, and
        		// shorter rows are logged and dropped.
        		if ( data.size() >= 7 ) {
        			Comment c = new Comment();
        			c.setEntryTime( data.get(0) );
        			c.setAuthor( data.get(1) );
        			c.setComment( data.get(2) );
        			c.setCommentID( data.get(3) );
        			c.setPersistent( data.get(4) );
        			c.setType( data.get(5) );
        			c.setExpires( data.get(6) );
            		commentList.add( c );
        		} else {
            		Log.w("TiNag","HostDetailParser::readComments() can't parse [" + line +"]");
            		ULog.error("Can't parse comments");
        		}	        		
        	}
        }
        
        return commentList;
	}
	
	/**
	 * 
	 * @param reader
	 * @param detailInfo
	 * @throws IOException
	 */
	protected void readStateInfoTable1( BufferedReader reader,StateInfo detailInfo ) 
		throws IOException {
		
		// Up to 13 cell values are expected, taken by position in the order set below. With fewer,
		// a get call throws IndexOutOfBoundsException.
		ArrayList<String> data = readLinesWithPattern( reader, "<td CLASS='dataVal'>(.*)</td>", 13 );
        detailInfo.setHostStatus( removeHTML(data.get(0)).trim() );
        detailInfo.setStatusInformation( removeHTML(data.get(1).trim()) );
        
        // cut off the performance data at the first semicolon
        String sPerformanceData = removeHTML(data.get(2).trim());
        // Only the part before the first semicolon is kept, for example "rta=0.5ms;100;500"
        // becomes "rta=0.5ms".
        int idx = sPerformanceData.indexOf(";");
        if (idx > -1) {
        	sPerformanceData = sPerformanceData.substring(0, idx);
        }
                
        detailInfo.setPerformanceData( sPerformanceData );
        detailInfo.setCurrentAttempt( removeHTML(data.get(3)).trim() );
        detailInfo.setLastCheckTime( removeHTML(data.get(4)).trim() );
        detailInfo.setCheckType( removeHTML(data.get(5)).trim() );
        detailInfo.setCheckLatency( removeHTML(data.get(6)).trim() );
        detailInfo.setNextCheck( removeHTML(data.get(7)).trim() );
        detailInfo.setLastStateChange( removeHTML(data.get(8)).trim() );
        detailInfo.setLastNotification( removeHTML(data.get(9)).trim() );
        detailInfo.setFlapping( removeHTML(data.get(10)).trim() );
        detailInfo.setScheduledDowntime( removeHTML(data.get(11)).trim() );
        detailInfo.setLastUpdate( removeHTML(data.get(12)).trim() );
	}
	
	
	/**
	 * 
	 * @param reader
	 * @param detailInfo
	 * @throws IOException
	 */
	protected void readStateInfoTable2(BufferedReader reader, StateInfo detailInfo) 
		throws IOException {
		
		ArrayList<String> data = readLinesWithPattern( reader, "<td CLASS='dataVal'>(.*)</td>", 6 );
		
        // Each flag is true only when its cell text contains upper-case "ENABLED". The six values
        // are read by position.
        detailInfo.setActiveChecks( data.get(0).contains("ENABLED") );
        detailInfo.setPassiveChecks( data.get(1).contains("ENABLED") );
        detailInfo.setObsessing( data.get(2).contains("ENABLED") );
        detailInfo.setNotifications( data.get(3).contains("ENABLED") );
        detailInfo.setEventHandler( data.get(4).contains("ENABLED") );
        detailInfo.setFlapDetection( data.get(5).contains("ENABLED") );
	}


	/**
	 * Extracts the address from the HREF attribute of the line.
	 */
	protected String readExtraLink(String line) {
		String url = null;
		int start = line.indexOf("HREF='");
		if ( start != -1 ) {
			// start + 6 skips "HREF='". For "<a HREF='/x?h=a'>" the result is "/x?h=a". The match
			// is case-sensitive, and null is returned without a quoted HREF.
			int stop = line.indexOf("'", start + 6);
			if ( stop != -1 ) {
				Log.d("TiNag","line:" +line +" start="+start + " stop="+stop);
				url = line.substring(start + 6,stop);
			}
		}
		return url;
	}
	

	
	@Override
	public void parse( ParsingProgressListener listener ) throws NagiosException {
		String line;
	
		StateInfo detailInfo = new StateInfo();
		
		try {
			
			// The host name is URL-encoded as UTF-8 so that spaces and symbols survive in the
			// query string. An encoding failure is an IOException and ends as NoNagiosRespond.
			HttpEntity responseEntity = makeRequestGET("/cgi-bin/extinfo.cgi?type=1&host=" + URLEncoder.encode(host.getName(), "utf-8"));
			if ( responseEntity != null ) {
				BufferedReader buffReader = new BufferedReader(new InputStreamReader(responseEntity.getContent()));
				
				// catch invalid nagios server problems
				if ( !isNagiosRespond( buffReader ) ) {
					throw new NoNagiosRespond();
				}
				
				// reset acks
				host.setCanBeAcknowledged(false);
				// Both flags are reset before the scan, so they reflect only the links found on
				// this page.
				host.setCanBeUnAcknowledged(false);
				
				// read content
		        while ((line = buffReader.readLine()) != null) {
		        	// The acknowledge and unacknowledge flags depend on whether the page offers
		        	// links for command type 33 or 51.
		        	if ( line.contains("cmd_typ=33") ) {
		        		// we can acknowledge this host
		        		host.setCanBeAcknowledged(true);
		        	} else if ( line.contains("cmd_typ=51") ) {
		        		// we can unacknowledge this host
		        		host.setCanBeUnAcknowledged(true);
		        	} else if ( line.contains("stateInfoTable1") ) {
		        	        readStateInfoTable1(buffReader, detailInfo);		        		
		        	} else if ( line.contains("stateInfoTable2") ) {
		        		readStateInfoTable2(buffReader,detailInfo);
		        	} else if ( line.contains("commentTitle") ) {
		        		// The comment list is replaced and not merged, and this call exhausts the
		        		// reader.
		        		host.setCommentList( readComments(buffReader) );
		        	} else if ( line.contains("action.gif") ) {
		        		// extra available?
		        		host.setExtraLink( readExtraLink(line)) ;
		        	}
		        }
		        
			}
        
	    	// This runs even when no response entity came back, and then leaves an empty StateInfo
	    	// on the host.
	    	host.setStateInfo( detailInfo );			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NoNagiosRespond();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NoNagiosRespond();
		}
	}
}
