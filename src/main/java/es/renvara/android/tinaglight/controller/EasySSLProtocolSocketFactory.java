/*
 * Hands out sockets from its own TLS SSLContext instead of the Apache SSLSocketFactory superclass.
 * The context's only trust manager accepts any certificate chain. The truststore still goes to the
 * superclass constructor, but both createSocket overrides take their sockets from the local
 * context. The field initialiser creates the context before the constructor body runs, which is
 * what lets init be called there.
 */
package es.renvara.android.tinaglight.controller;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory that trusts every server certificate, for servers with self-signed ones.
 */
public class EasySSLProtocolSocketFactory extends SSLSocketFactory {
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public EasySSLProtocolSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// Both check methods return without throwing, which is how an X509TrustManager accepts a
		// chain. getAcceptedIssuers names no issuers.
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers and a null SecureRandom leave those to the installed providers'
		// defaults.
		sslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket for host and port. With autoClose set,
		// closing the TLS socket also closes the one below it.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
