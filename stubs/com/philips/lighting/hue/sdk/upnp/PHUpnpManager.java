package com.philips.lighting.hue.sdk.upnp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the UPnP search of the Hue SDK: an SSDP search. An M-SEARCH is sent to port
 * 1900 of the address in the system property hue.upnp.address (the SSDP group by default) and
 * every answer that comes within hue.upnp.timeout milliseconds (3000 by default) is kept.
 */
public class PHUpnpManager {

	private static final String M_SEARCH = "M-SEARCH * HTTP/1.1\r\n"
			+ "HOST: 239.255.255.250:1900\r\n"
			+ "MAN: \"ssdp:discover\"\r\n"
			+ "MX: 3\r\n"
			+ "ST: upnp:rootdevice\r\n\r\n";

	/**
	 * @return the answers, one String each
	 */
	public List startSearch() {
		List answers = new LinkedList();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			InetAddress address = InetAddress.getByName(System.getProperty("hue.upnp.address", "239.255.255.250"));
			byte[] request = M_SEARCH.getBytes("US-ASCII");
			socket.send(new DatagramPacket(request, request.length, address, 1900));
			long end = System.currentTimeMillis() + Long.getLong("hue.upnp.timeout", 3000).longValue();
			byte[] buffer = new byte[2048];
			while (System.currentTimeMillis() < end) {
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				answers.add(new String(answer.getData(), 0, answer.getLength(), "US-ASCII"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return answers;
	}
}
