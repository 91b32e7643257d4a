/*
 * Base for page parsers. Subclasses implement parse, use makeRequestGET to fetch a page from the
 * account's server, and then use readLinesWithPattern and removeHTML to pull values out of the
 * HTML. Each request builds a new HTTP client carrying the account's credentials. Transport
 * failures are converted into NagiosException subtypes, which callers map to account errors.
 */
package es.renvara.android.tinaglight.controller.parser;

import android.util.Log;

import es.renvara.android.tinaglight.controller.EasySSLProtocolSocketFactory;
import es.renvara.android.tinaglight.controller.parser.nagios.ParsingProgressListener;
import es.renvara.android.tinaglight.exception.AuthenticationFailedException;
import es.renvara.android.tinaglight.exception.CertificateException;
import es.renvara.android.tinaglight.exception.HostnameInvalidException;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.exception.TimeoutException;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.view.log.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class Parser {

	protected NagiosAccount account;
	private boolean ignoreCertificate;

	public Parser(NagiosAccount account, boolean ignoreCertificate) {
		this.account = account;
		this.ignoreCertificate = ignoreCertificate;
	}

	public abstract void parse(ParsingProgressListener listener) throws NagiosException;

	protected HttpEntity makeRequestGET( final String path ) throws ClientProtocolException, IOException, NagiosException {
		return makeRequestGET(path,false);
	}	
		
	/**
	 * When hostOnly is true, the path part of the configured hostname is dropped and path is
	 * appended to scheme and host only; otherwise path is appended to the full configured
	 * hostname.
	 */
	protected HttpEntity makeRequestGET( final String path , boolean hostOnly) throws ClientProtocolException, IOException, NagiosException{
		final DefaultHttpClient httpclient = getNewHttpClient(ignoreCertificate);
		try {
			// Any failure while setting the credentials is reported as HostnameInvalidException.
			httpclient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(account.getUsername(), account.getPassword()));
		} catch (Exception e) {
			throw new HostnameInvalidException();
		}
		String url = account.getHostname() + path;
		ULog.debug("Nagios GET: " + path);
		if ( hostOnly ){
			// keep only scheme and host, skipping past "https://"
			url = account.getHostname();
			int pos = url.indexOf("/",10);
			
			if ( pos!=-1) url = url.substring(0, pos);
			url += path;
		}
		Log.d("TiNag", "Parser::makeRequestGET() making request to ["+ url +"]");
		final HttpGet httpget = new HttpGet(url);
		httpget.setHeader("User-Agent", "TiNag java client");
		HttpResponse response;
		try {
			// SSL errors, connect timeouts and refused connections map to distinct exceptions; any
			// other failure in execute is treated as the server not responding.
			response = httpclient.execute(httpget);
		} catch (SSLException e) {
			Log.e("TiNag", "Parser::makeRequestGET()", e);
			throw new CertificateException();
		} catch ( ConnectTimeoutException e){
			Log.e("TiNag", "Parser::makeRequestGET()", e);
			throw new TimeoutException();

		} catch (HttpHostConnectException e){
			Log.e("TiNag", "Parser::makeRequestGET()", e);
			throw new NoNagiosRespond();
		} catch (Exception e) {
			Log.e("TiNag", "Parser::makeRequestGET()", e);
			throw new NoNagiosRespond();
		}
		// Only 401 is checked; any other status, including error statuses, returns its entity for
		// the caller to inspect.
		if (response.getStatusLine().getStatusCode() == 401) {
			Log.e("TiNag", "Parser::makeRequestGET() 401");
			throw new AuthenticationFailedException();
		}
		return response.getEntity();

	}

	/**
	 * Without ignoreCertificate, a plain DefaultHttpClient is returned. Otherwise a client is
	 * built with a custom HTTPS socket factory, UTF-8 content charset and 20-second connect and
	 * read timeouts, and any failure while building it falls back to a plain client.
	 */
	public static DefaultHttpClient getNewHttpClient(boolean ignoreCertificate) {
		DefaultHttpClient client;
		if (!ignoreCertificate) {
			client = new DefaultHttpClient();
			// Expect: 100-continue is turned off so request bodies are sent at once rather than
			// after an interim reply.
			HttpProtocolParams.setUseExpectContinue(client.getParams(), false);
		} else {
			try {
				final KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				trustStore.load(null, null);

				SchemeRegistry registry;
				
				if ( ignoreCertificate ){
					final SSLSocketFactory sf = new EasySSLProtocolSocketFactory(
							trustStore);
					sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
					registry = new SchemeRegistry();
					registry.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), 80));
					registry.register(new Scheme("https", sf, 443));
				}else{
					registry = new SchemeRegistry();
					registry.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), 80));
					registry.register(new Scheme("https", PlainSocketFactory
							.getSocketFactory(), 443));
				}
				
				

				final HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");

				HttpConnectionParams.setConnectionTimeout(params, 20000);
				HttpConnectionParams.setSoTimeout(params, 20000);
				
				final ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);
				client = new DefaultHttpClient(ccm, params);
				
				HttpProtocolParams.setUseExpectContinue(client.getParams(),	false);
			} catch (Exception e) {
				Log.e("TiNag", "Exception:", e);
				client = new DefaultHttpClient();
			}
		}
		return client;
	}

    public static String removeHTML(String htmlString){
    	// The non-greedy pattern removes each tag separately and entities are decoded afterwards,
    	// so "<b>a &amp; b</b>" becomes "a & b". Tags split across lines stay, because "." does
    	// not match newlines.
    	String noHTMLString = htmlString.replaceAll("\\<.*?\\>", "");
    	return StringEscapeUtils.unescapeHtml4(noHTMLString);
    }	
    
	/**
	 * Returns group 1 of the first case-insensitive match on each matching line, up to maxRows
	 * values, so the pattern needs at least one capturing group. Each line is read before the
	 * limit is checked: once maxRows values are collected, one more line is consumed, and a
	 * maxRows of 0 or less returns an empty list after reading one line.
	 */
	protected ArrayList<String> readLinesWithPattern(final BufferedReader reader, final String pattern, int maxRows) throws IOException {
		final Pattern p = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
		// This is only the initial capacity; the list grows past 6 entries as needed.
		final ArrayList<String> data = new ArrayList<String>(6);
		while(true){
			final String line = reader.readLine();
			if ( line== null ) return data;
			if ( maxRows <=0) return data;
			final Matcher m = p.matcher(line);
			if (  m.find() ){
				data.add(m.group(1));
				maxRows--;
			}
			
		}
	}
}
