/*
 * Sends an HTTP request and returns the response text, using the HTTPS handler when the URL starts
 * with "https" and the plain handler otherwise.
 */
package com.zennotec.cp.impl.app.philipshue;

import java.util.Map;

public class RequestSender {

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";

	public static String sendRequest(String method, String url, String parameters, Map headers) throws Exception {
		if (Logger.isDebugOn()) {
			Logger.debug("request: " + method + " " + url + ", parameters: " + parameters);
		}
		// The check is case-sensitive, so an uppercase scheme goes to the plain handler.
		if (url.startsWith("https")) {
			return HTTPSRequestsHandler.sendRequest(method, url, parameters, headers);
		} else {
			return HTTPRequestsHandler.sendRequest(method, url, parameters, headers);
		}
	}
}
