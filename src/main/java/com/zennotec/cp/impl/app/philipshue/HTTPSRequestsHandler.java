/*
 * Performs an HTTPS GET over a raw SSLSocket and returns one line of the response. sendRequest
 * splits the URL into host and port with getHTTPSAddress. It then opens a socket that checks the
 * server certificate and host name, writes a minimal HTTP/1.1 request and scans the reply. The
 * returned line is the one two below the blank line that ends the headers, or null if the stream
 * ends first. A write error is only logged; other errors reach the caller after the socket and
 * streams are closed.
 */
package com.zennotec.cp.impl.app.philipshue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * FIXME: Read result from method by content-length or chunked response.
 * 
 */
public class HTTPSRequestsHandler {

	/**
	 * Host and port parsed from a URL.
	 */
	private static class HTTPSAddress {
		/**
		 * Also decides whether the Host header names a port.
		 */
		public static final int DEFAULT_PORT = 443;
		public final String address;
		public final int port;
		
		public HTTPSAddress(String address) {
			this(address, DEFAULT_PORT);
		}

		public HTTPSAddress(String address, int port) {
			this.address = address;
			this.port = port;
		}
		
		public String toString() {
			return "HTTPSAddress [" + address + ":" + port + "]";
		}
	}
	
	public static String sendRequest(String methode, String url, String parameters, Map headers) 
			throws Exception {
		// Checked before any socket is opened.
		if (!methode.equals("GET"))
			throw new IllegalArgumentException("Only GET is supported for HTTPS");
		
		HTTPSAddress httpsAddress = getHTTPSAddress(url);

		SSLContext sc = SSLContext.getInstance("SSL");
		// Null key and trust managers make the context use the JVM defaults, so the server
		// certificate must chain to the default trust store.
		sc.init(null, null, new java.security.SecureRandom());
		SSLSocketFactory factory = sc.getSocketFactory();

		SSLSocket socket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String result = null;
		try {
			if (Logger.isDebugOn())
				Logger.debug("try to create ssl socket to " + httpsAddress);
			socket = (SSLSocket) factory.createSocket(httpsAddress.address, httpsAddress.port);
			// the server's certificate must be trusted and name the host
			SSLParameters sslParameters = socket.getSSLParameters();
			// With this algorithm the handshake also checks that the certificate matches
			// httpsAddress.address.
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(sslParameters);

			//FIXME: in case of ssl-connection, it might be possible to get an exception during handshaking
			socket.startHandshake();

			out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())));
			if (Logger.isDebugOn())
				Logger.debug("send get request: GET " + url + " HTTP/1.1");
			// The full URL, not just its path, is sent as the request target.
			out.println("GET " + url + " HTTP/1.1");
			// For example, port 8443 gives "Host: host:8443", while port 443 gives just "Host:
			// host".
			out.println("Host: " + httpsAddress.address
					+ (httpsAddress.port != HTTPSAddress.DEFAULT_PORT ? ":" + httpsAddress.port : ""));
			out.println();
			out.flush();

			// PrintWriter hides IO errors, so checkError is the only sign the request failed to
			// send; the read below still runs.
			if (out.checkError()) {
						Logger
								.error("SSLSocketClient: java.io.PrintWriter error",
										new IllegalStateException());
			}

			/* read response */
			in = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));

			// skip the headers up to the empty line, then skip one more line and take the next
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				// Header lines are non-blank, and the first blank line ends them.
				if (inputLine.trim().length() != 0) {
					continue;
				}
				// This line after the blank one is discarded, and the next becomes the result.
				in.readLine();
				result = in.readLine();
				if (Logger.isDebugOn())
					Logger.debug("result: " + result);
				break;
				
			}
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
			if (out != null) {
				try { out.close(); } catch (Exception e) { }
			}
			if (socket != null) {
				try { socket.close(); } catch (Exception e) { }
			}
		}
		return result;
	}
	
	private static HTTPSAddress getHTTPSAddress(String address) {
		if (address.startsWith("http") || address.startsWith("https"))
			address = address.substring(address.indexOf('/') + 2);
		if (address.indexOf('/') != -1)
			address = address.substring(0, address.indexOf('/'));
		if (address.indexOf(':') != -1) {
			return new HTTPSAddress(
					address.substring(0, address.indexOf(':')), 
					Integer.parseInt(address.substring(address.indexOf(':') + 1)));
		}
		// With no colon, port 443 applies.
		return new HTTPSAddress(address);
	}
	
}
