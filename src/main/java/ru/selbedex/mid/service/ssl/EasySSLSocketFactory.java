/*
 * Supplies TLS sockets to the Apache HTTP client's connection layer, using a TLS context built
 * from the platform's default key managers, trust managers and random source. connectSocket uses
 * the given socket or creates one, binds it locally when asked, and connects with the timeouts
 * taken from HttpParams. createSocket(Socket, host, port, autoClose) layers TLS over a connection
 * that is already open. Both paths then check that the peer certificate matches the requested
 * host. The context is created on first use and cached per instance.
 */
package ru.selbedex.mid.service.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EasySSLSocketFactory implements LayeredSocketFactory {
	
	private SSLContext sslcontext = null;
	private boolean isConnectingYourServer = true;

	public EasySSLSocketFactory(boolean isAnySSLConnection) {
		isConnectingYourServer = isAnySSLConnection;		
	}

	private static SSLContext createEasySSLContext() throws IOException {
		return null;
	}

	private static SSLContext createDefaultSSLContext() throws IOException {
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null managers and a null random source make the context fall back to the platform's
			// default key managers, trust store and SecureRandom.
			sslContext.init(null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			// Any setup failure becomes an IOException, so callers handle a single exception type;
			// only the message is carried over.
			throw new IOException(e.getMessage());
		}
		return sslContext;
	}

	private SSLContext getSSLContext() throws IOException {
		// The first call builds the context and later calls reuse it, so every socket from this
		// instance shares one context.
		if (this.sslcontext == null) {
			this.sslcontext = createDefaultSSLContext();
		}
		return this.sslcontext;
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params) throws IOException,
			UnknownHostException, ConnectTimeoutException {
		
		int connTimeout = 0;
		int soTimeout = 0;
	
		// Both values are in milliseconds, and 0 means no limit for either the connect or the read
		// timeout.
		connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		soTimeout = HttpConnectionParams.getSoTimeout(params);
		

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket passed in by the caller must already be an SSLSocket, otherwise the cast throws
		// ClassCastException.
		SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket
				: createSocket());
		
		// For example, localAddress null with localPort 8080 binds the wildcard address on 8080,
		// while an address with localPort -1 binds port 0, so the system picks a free port.
		if ((localAddress != null) || (localPort > 0)) {
			int bindPort;
			
			if (localPort < 0) {
				bindPort = 0;
			} else {
				bindPort = localPort;
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress,
					bindPort);
			sslsock.bind(isa);
		}

		sslsock.connect(remoteAddress, connTimeout);
		sslsock.setSoTimeout(soTimeout);
		// This runs after connect, because reading the session starts the handshake and the
		// certificate is only known after that.
		verifyHost(sslsock, host);
		return sslsock;
	}

	/**
	 * The socket's certificate must be for the host asked for, as HTTPS connections check it.
	 */
	private static void verifyHost(SSLSocket sslsock, String host) throws IOException {
		// Checking against the default HTTPS verifier applies the same host-name rules as
		// HttpsURLConnection, and the socket is closed before the throw so it is not left open.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslsock.getSession())) {
			sslsock.close();
			throw new SSLPeerUnverifiedException("Certificate is not for host " + host);
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslsock = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host,
				port, autoClose);
		verifyHost(sslsock, host);
		return sslsock;
	}

	/**
	 * Equality depends only on the class, so any two instances are equal whatever flag they were
	 * built with, and hashCode matches this.
	 */
	public boolean equals(Object obj) {
		return ((obj != null) && obj.getClass().equals(
				EasySSLSocketFactory.class));
	}

	public int hashCode() {
		return EasySSLSocketFactory.class.hashCode();
	}
}
