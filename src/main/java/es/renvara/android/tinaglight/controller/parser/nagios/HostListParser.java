/*
 * Fetches the Nagios status page for all hosts and turns each top-level table row after the "Host
 * Status Details" title into a Host. findTableRows tracks the nesting of <TR> tags, collects the
 * text of each outer row and records status icons in flagsHost. When the outer row closes it calls
 * parseCells, which splits the row into outer TD cells. parseCells builds a Host only when there
 * are exactly five cells. The hosts collect in hostList, which parse then publishes to DataHelper
 * under the account name, together with HostStatistics.
 */
package es.renvara.android.tinaglight.controller.parser.nagios;

import android.util.Log;

import es.renvara.android.tinaglight.DemoCondition;
import es.renvara.android.tinaglight.controller.DataHelper;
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
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

public class HostListParser extends NagiosParser implements DemoCondition {
    
	// host flags (also for services valid) 
	public static final int FLAG_NOTIFICATIONS = 1;
	public static final int FLAG_COMMENTS = 2;
	public static final int FLAG_CHECKS = 3;
	public static final int FLAG_ACKNOWLEDGE = 4;
	public static final int FLAG_DOWNTIME = 5;
	
    public HostListParser( NagiosAccount account, boolean trustAllCertificates )
    {
    	super(account, trustAllCertificates);
    }

    // fields
    private final ArrayList<Host> hostList = new ArrayList<Host>();
	
    /**
     * flagsHost is shared by findTableRows and parseCells: set by icon checks during a row and
     * cleared after it. It is null until findTableRows creates it, so checkForFlag needs that call
     * first.
     */
    Hashtable<Integer,Boolean> flagsHost;
    
    protected void checkForFlag(String line, String image, int flagID)
    {
    	// The line is lower-cased, so the image name must be given in lower case. "/disabled.gif"
    	// does not match "/ndisabled.gif" because of the "/n", so the two flags stay apart.
    	if ( line.toLowerCase().contains(image) ) {
    		flagsHost.put(flagID,true);
    	}    	
    }
    
    /**
     * 
     * @param reader
     * @throws IOException
     */
    public void findTableRows(BufferedReader reader) throws IOException {

        String line;
        // depth counts open <TR> tags, so nested tables inside a row stay part of the outer row.
        int depth = 0;
        String data = ""; 
        
        // new hashtable
        flagsHost = new Hashtable<Integer,Boolean>(3);
        
        while ((line = reader.readLine()) != null) {

        	// find out flags (disabled, comment, acknowledged, downtime)
        	checkForFlag(line, "/ndisabled.gif", FLAG_NOTIFICATIONS);
        	checkForFlag(line, "/comment.gif", FLAG_COMMENTS);
        	checkForFlag(line, "/disabled.gif", FLAG_CHECKS);
        	checkForFlag(line, "/ack.gif", FLAG_ACKNOWLEDGE);
        	checkForFlag(line, "/downtime.gif", FLAG_DOWNTIME);

        	// A line is added only when a row was already open before it. The text therefore
        	// starts with the line after the outer <TR> and ends with the line holding the closing
        	// </TR>. Lines are joined without a separator.
        	if ( depth > 0 ) {
        		data = data + line;
        	}
        	
        	if ( line.toUpperCase().contains( "<TR>" ) ) {
        		depth++;
        	}
        	    
        	if ( line.toUpperCase().contains( "</TR>" ) ) {
        		if ( depth > 0 ) {
        			depth--;
        		}
        		if (depth == 0) {
	                // A row is handed over only when depth falls back to 0. A parse error skips
	                // that row, and the data and flags are still reset afterwards.
	                try {
	                	parseCells(data,flagsHost);
	                } catch (Exception e) {
	                	ULog.error(e);
	                }
	                // Icons seen on lines between rows stay in flagsHost and count toward the next
	                // row.
	                data = "";
	                flagsHost.clear();
        		}
        	}
        }
    }
    
	/**
	 * @return the hostList
	 */
	public ArrayList<Host> getHostList() {
		// Returns the live list that parseCells appends to. It is never cleared, so each parse on
		// the same instance adds to it.
		return hostList;
	}
	
    /**
     * Splits a table row into the contents of its outer TD cells and adds
     * a host when exactly five cells were found.
     * 
     * @param txt
     */
	public void parseCells(String txt, Hashtable<Integer,Boolean> flagsHost) {
		
		// tdDepth counts open TD tags, so only outer cells become values, and a nested table's
		// cells remain inside the content of their outer cell.
		int tdDepth = 0;
		int cellStart = 0;
		
        int posStart = 0;
        String tag;
        int posEnd;
        
        ArrayList<String> data = new ArrayList<String>();
        
        while ( posStart < txt.length()) {
            // The loop jumps from tag to tag and ignores text between tags; only the tag name
            // before the first space is compared. Cell text is cut from the raw string when the
            // outer TD closes.
            int tagStart = txt.indexOf("<",posStart);
            posEnd = txt.indexOf(">",posStart+1);
            tag = txt.substring(tagStart+1,posEnd);
            int cpos = tag.indexOf(" ");
            if ( cpos > 0 ) {
            	tag = tag.substring(0,cpos);
            }
        	// TD found
        	if ( tag.equalsIgnoreCase("td") ) {
        		tdDepth++;
        		if ( tdDepth == 1 ) {
           			// The cell content starts right after the '>' of the opening outer TD.
           			cellStart = posEnd+1;        						
        		}
        	}
        	// closing /TD found
        	if ( tag.equalsIgnoreCase("/td") ) {
        		// and no open td tags -> render line
        		tdDepth--;
        		if ( tdDepth == 0 ) {
        			// For "<td><b>h1</b></td>", the content "<b>h1</b>" lies between cellStart and
        			// the closing tag and is passed to removeHTML. When the closing tag comes
        			// right after the opening one, the cell is recorded as "".
        			if ( tagStart > cellStart ) {
        				// we have content
        				String str = txt.substring(cellStart,tagStart);
	           			data.add( removeHTML(str) ); 
        			} else {
        				// we have no content
           				data.add(""); 
           	        	Log.d("TiNag","empty:");
           	        	ULog.info("Empty TD cell found.");
        			}
        		} // tdDepth == 0
        	} // closing td

        	// jump to next <>
        	posStart = posEnd+1;

        } // while

        // parse data
        if ( data.size() == 5 ) {
        	// The five cells are taken as name, status, last check, duration and status
        	// information.
        	String name = data.get(0).trim();
        	
        	// Delete non breaking space
        	name = name.replace( String.valueOf((char)0xA0), "");        	
        	// Both characters are removed anywhere in the name, not only at its ends.
        	name = name.replace( String.valueOf((char)0xC2), "");
        	
        	// The index set below is hostList.size() before adding, so the first host of the page
        	// gets 0.
        	Host h = new Host(name);
           	h.setLastCheck( data.get(2).trim() );
           	h.setDuration( data.get(3).trim() );
           	h.setStatusInformation( data.get(4).trim() );
           	
           	// store position in the parsed list
           	h.setIndex( hostList.size() );
           	
           	// flags?
           	if ( flagsHost.containsKey(FLAG_CHECKS) ) {
           		h.setCheckingDisabled(true);
           	}
           	if ( flagsHost.containsKey(FLAG_NOTIFICATIONS) ) {
           		h.setNotifcationsDisabled(true);
           	}
           	if ( flagsHost.containsKey(FLAG_COMMENTS) ) {
           		h.setHasComments(true);
           	}
           	if ( flagsHost.containsKey(FLAG_ACKNOWLEDGE) ) {
           		h.setAcknowledged(true);
           	}
           	if ( flagsHost.containsKey(FLAG_DOWNTIME) ) {
           		h.setInDowntime(true);
        		Log.i("TiNag", "IS IN DOWNTIME");
           		
           	}
           	           	
           	// convert status
           	String status = data.get(1).trim();
           	// Only DOWN, PENDING and UNREACHABLE are recognised, in any case. Any other text,
           	// including an empty cell, leaves the status UP.
           	HostStatus hostStatus = HostStatus.UP;
           	if ( status.equalsIgnoreCase("DOWN")) {
           		hostStatus = HostStatus.DOWN;
           	} else if ( status.equalsIgnoreCase("PENDING")) {
           		hostStatus = HostStatus.PENDING;
           	} else if ( status.equalsIgnoreCase("UNREACHABLE")) {
           		hostStatus = HostStatus.UNREACHABLE;
           	}	             	
           	
           	h.setStatus(hostStatus);

           	hostList.add(h);
        	
        } else {
        	// Rows with no outer TD cells, such as header rows, are skipped without logging.
        	if ( data.size() > 0 ) {
        		Log.e("TiNag","HostListParser()::parseCells() NO 5 columns -> " + data.size() );
        		ULog.error("column count incorrect " + data.size() +" rows");
        	}
        }
	}
	


	/**
     * Getting the page and parsing the content.
     */
	public void parse( ParsingProgressListener listener ) throws NagiosException {
		String line;
		// foundStatus only serves to log a page without the title. The lines are read after the
		// Nagios footer check has consumed the lines up to the footer.
		boolean foundStatus=false;

		try {
			// load url
	        HttpEntity responseEntity = makeRequestGET( "/cgi-bin/status.cgi?hostgroup=all&style=hostdetail&limit=0" );
	        
			// connected?
			if ( responseEntity != null ) {
				
		        // get stream
		        BufferedReader buffReader = new BufferedReader( new InputStreamReader(responseEntity.getContent()));
		        
		        // invalid nagios?
		        if ( !isNagiosRespond( buffReader ) ) {
		        	ULog.error("NoNagiosRespond");
		        	throw new NoNagiosRespond();
		        }
		        
		        // seek Status
		        while ((line = buffReader.readLine()) != null) {
		        	
		        	// the host table follows this title
		        	if ( line.contains("Host Status Details")) {
		        		// find tds
		        		findTableRows( buffReader );
		        		// findTableRows reads to the end of the stream, so the outer loop ends
		        		// after this.
		        		foundStatus = true;
		        	}
		        	
		        } // while line

		        // end of page
		        if ( !foundStatus ) {
		        	ULog.error("statusTitle not found");
		        }

			}
			// This is also logged when no response came back, and then reports the hosts already
			// in hostList.
			ULog.debug("Parsed " + hostList.size() + " hosts in account [" + account.getAccountname()+"]" );
			
		} catch (ClientProtocolException e) {
			Log.e( "TiNag", "HostListParser()::requestServiceList()",e);
			ULog.error("Exception:" + e);
			throw new NoNagiosRespond();
		} catch (IOException e) {
			Log.e( "TiNag", "HostListParser()::requestServiceList()",e);
			ULog.error("Exception:" + e);
			throw new NoNagiosRespond();
		}
	
		// fill data
		
		DataHelper.getInstance().getHostList().put( account.getAccountname(), hostList );
		// The list for this account name is replaced even when it is empty, and the statistics are
		// computed from the same list.
		DataHelper.getInstance().setHostStatistics( account, new HostStatistics( hostList) );
		
		Log.d("TiNag","HostListParser::parse() adding " + hostList.size() +" hosts to account [" + account.getAccountname() +"]" );		
	}
	
	

}
