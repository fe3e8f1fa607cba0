/*
 * Sends one HTTP request through HttpURLConnection and returns the response body as a string.
 * sendRequest builds the connection with createConnection, which copies the header map onto it. It
 * then writes a body for POST or PUT, or appends the parameters to the URL for GET. Success and
 * error bodies are both read as text, and an IOException is logged and yields null.
 */
package com.zennotec.cp.impl.app.philipshue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

public class HTTPRequestsHandler {
	
	public static String sendRequest(String methode, String url, String parameters, Map headers) 
			throws Exception {
		String res = null;
		
		HttpURLConnection conn = null;
		InputStream in = null;
		
		try {
			// With null parameters no body is written, and the request goes out when the response
			// code is read.
			if (methode.equals("POST") || methode.equals("PUT")) {
				conn = createConnection(url, headers);
				conn.setRequestMethod(methode);
				if(parameters != null) {
					conn.setDoOutput(true);
					conn.connect();
					
					OutputStream out = conn.getOutputStream();
					// Encoded with the platform default charset.
					out.write(parameters.getBytes());
					out.flush();
					out.close();
				}
			} else if (methode.equals("GET")) {
				if (parameters != null)
					url += "/?" + parameters;
				conn = createConnection(url, headers);
				conn.setRequestMethod(methode);
			} else {
				// This is not an IOException, so it reaches the caller; the finally block still
				// runs.
				throw new IllegalArgumentException("method: " + methode + " is not supported");
			}
			
			int code = conn.getResponseCode();
			String msg = conn.getResponseMessage();
			if (Logger.isDebugOn())
				Logger.debug("code: " + code + " message: " + msg);
			
			in = conn.getErrorStream();
			// getErrorStream returns a stream only for an error status, so null means the normal
			// input stream holds the body.
			if (in == null)
				in = conn.getInputStream();
			byte[] b = new byte[1024];
			int len = 0;
			StringBuffer body = new StringBuffer();
			// Reads 1024-byte blocks until end of stream, decoding each block separately with the
			// default charset.
			while ((len = in.read(b, 0, 1024)) > 0) {
				body.append(new String(b, 0, len));
			}
			// close connection
			conn.disconnect();
			res = body.toString();
			
		} catch (IOException e) {
			// Connection and read failures return null instead of throwing.
			Logger.warning("", e);
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) { }
			if (conn != null)
				try { conn.disconnect(); } catch (Exception e) { }
		} 
		return res;
	}
	
	private static HttpURLConnection createConnection(String url, Map props) 
			throws IOException {
		URLConnection conn = new URL(url).openConnection();
		if (props != null) {
			Iterator keys = props.keySet().iterator();
			while(keys.hasNext()) {
				// Keys and values of the header map must be Strings.
				String key = (String) keys.next();
				String value = (String)props.get(key);
				conn.setRequestProperty(key, value);
			}
		}
		// The cast holds only for http and https URLs; any other scheme throws ClassCastException.
		return (HttpURLConnection) conn;
	}
}
