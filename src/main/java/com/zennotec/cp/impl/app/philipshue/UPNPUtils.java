/*
 * Turns raw UPnP search responses into bridge objects. Only messages containing IpBridge are used,
 * with the host taken from the LOCATION line and the ID from the USN line. A message lacking
 * either value is skipped.
 */
package com.zennotec.cp.impl.app.philipshue;

import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.impl.app.philipshue.data.BridgeLazyBulbs;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UPNPUtils {

	public static PhilipsHueBridge[] parseSearchResponse(List upnpResult) {
		if (Logger.isDebugOn()) {
			Logger.debug("parse upnp search responses: " + upnpResult.size());
		}
		List bridges = new LinkedList();
		Iterator results = upnpResult.iterator();
		while (results.hasNext()) {
			String upnpMessage = (String) results.next();
			if (upnpMessage.indexOf("IpBridge") == -1) {
				continue;
			}
			String ipAddress;
			String id;
			BridgeLazyBulbs bridgeLazyBulbs;
			// Duplicates, as the bridge type's equals judges them, are kept out of the list.
			if ((ipAddress = extractIPAddress(upnpMessage)) != null &&
				(id = extractID(upnpMessage)) != null &&
				(bridgeLazyBulbs = new BridgeLazyBulbs(id, ipAddress, null)) != null &&
					!bridges.contains(bridgeLazyBulbs)) {
						bridges.add(bridgeLazyBulbs);
			}
		}
		return (PhilipsHueBridge[]) bridges.toArray(new PhilipsHueBridge[bridges.size()]);
	}

	private static String extractIPAddress(String upnpMessage) {
		int locationIndex = upnpMessage.indexOf("LOCATION: " + "http://");
		if (locationIndex == -1) {
			return null;
		}
		locationIndex += "LOCATION: ".length() + "http://".length();
		// the host ends at the port, the path or the line's end
		return upnpMessage.substring(locationIndex).split("[:/\\s]", 2)[0];
	}

	/**
	 * Takes the USN value up to the next colon, keeps the text after its last dash and returns the
	 * first 12 characters. For example, uuid:ab-cd-0123456789abcdef::x gives 0123456789ab, while a
	 * tail shorter than 12 characters gives null.
	 */
	private static String extractID(String upnpMessage) {
		int usnIndex = upnpMessage.indexOf("USN: " + "uuid:");
		if (usnIndex == -1) {
			return null;
		}
		usnIndex += "USN: ".length() + "uuid:".length();
		int colonIndex = upnpMessage.indexOf(':', usnIndex);
		String usn = null;
		if (colonIndex == -1) {
			usn = upnpMessage.substring(usnIndex);
		} else {
			usn = upnpMessage.substring(usnIndex, colonIndex);
		}
		int dashIndex = usn.lastIndexOf('-');
		if (dashIndex == -1) {
			return null;
		}
		String id = usn.substring(dashIndex + 1);
		if (id.length() < 12) {
			return null;
		}
		return id.substring(0, 12);
	}
}
