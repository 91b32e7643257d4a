/*
 * Base class for the Nagios page parsers. It keeps the account and certificate setting in Parser
 * and adds two static helpers. isNagiosRespond checks that a response page came from Nagios by
 * reading it up to its footer. makeRequestPost sends a form POST with basic credentials and turns
 * a 401 status into AuthenticationFailedException.
 */
package es.renvara.android.tinaglight.controller.parser.nagios;

import android.util.Log;

import es.renvara.android.tinaglight.controller.parser.Parser;
import es.renvara.android.tinaglight.exception.AuthenticationFailedException;
import es.renvara.android.tinaglight.exception.HostnameInvalidException;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.log.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class NagiosParser extends Parser {

    /**
     * Reads until the Nagios footer is found.
     * 
     * @param responseBuffer
     * @return true if the page was produced by Nagios
     * @throws IOException
     */
    public static boolean isNagiosRespond( BufferedReader responseBuffer ) throws IOException {
    	
		String line;
		
        // Lines up to and including the footer line are consumed, so callers go on reading after
        // it. On false the stream is exhausted.
        while ((line = responseBuffer.readLine()) != null) {
        	if ( line.contains("Produced by Nagios")) {
        		return true;
        	}
        }        	
    	
        return false;
    }
    
	/**
	 * 
	 * @param account
	 * @param uri
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpEntity makeRequestPost( NagiosAccount account, String uri, List<NameValuePair> nameValuePairs, boolean trustAllCertificates )
		throws ClientProtocolException, IOException, NagiosException
	{
        Log.d( "TiNag", "Parser::makeRequestPost() making POST request for account [" + account.getAccountname() +"]" );		
        ULog.debug("Nagios POST: " + uri);
        DefaultHttpClient httpclient = getNewHttpClient( trustAllCertificates );
        
		HttpParams httpParameters = httpclient.getParams();
		// Connect and read timeouts are both 10000 ms, that is 10 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000 );
		HttpConnectionParams.setSoTimeout(httpParameters, 10000 );

		try {
	        // AuthScope.ANY offers the credentials for any host, port and realm. Any failure here
	        // is reported as HostnameInvalidException.
	        httpclient.getCredentialsProvider()
	        	.setCredentials(AuthScope.ANY,new UsernamePasswordCredentials(account.getUsername(), account.getPassword() ));			
		} catch (Exception e) {
			ULog.error(e);
			Log.e("TiNag","Parser::makeRequestPost()",e);
			throw new HostnameInvalidException();
		}
			
		// The URL is a plain concatenation, so the account hostname must carry the scheme, and uri
		// must supply the leading "/" unless the hostname ends with one.
		String url = account.getHostname() + uri;
        HttpPost httppost = new HttpPost( url );
        
        // add post data
        httppost.setEntity( new UrlEncodedFormEntity(nameValuePairs) );
		
        // execute
		HttpResponse response = httpclient.execute(httppost);
		// Only 401 is turned into an exception; any other status returns its entity to the caller.
		if (response.getStatusLine().getStatusCode() == 401) {
			throw new AuthenticationFailedException();
		}
	    return response.getEntity();
	}    
    
	/**
	 * @param account
	 */
	public NagiosParser( NagiosAccount account, boolean trustAllCertificates ) {
		super(account,trustAllCertificates);
	}
}
