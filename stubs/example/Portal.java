package example;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the web portal that lists the bridges of a network: an SSL server on port 443
 * of a loopback address, with the self-signed key of stubs/portal.p12, that answers each
 * request with a chunked JSON list of the bridges it is given, and one without a Host header
 * with 400, as an HTTP/1.1 server does.
 * <p>
 * Run: Portal &lt;bridge address&gt;... (listens on 127.0.0.1, where stubs/hosts maps the portal's host)
 */
public class Portal implements Runnable {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private SSLServerSocket server;
	private String answer;

	public Portal(String address, String[] bridgeAddresses) throws Exception {
		JSONArray bridges = new JSONArray();
		for (int i = 0; i < bridgeAddresses.length; i++) {
			String id = HueBridge.getId(bridgeAddresses[i]);
			bridges.put(new JSONObject().put("id", id.substring(0, 6) + "fffe" + id.substring(6))
					.put("internalipaddress", bridgeAddresses[i]));
		}
		answer = bridges.toString();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream("stubs/portal.p12");
		keys.load(in, PASSWORD);
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName(address));
		Thread thread = new Thread(this, "portal " + address);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	/**
	 * Reads each request up to its empty line and answers it.
	 */
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				boolean host = false;
				while ((line = in.readLine()) != null && line.length() > 0) {
					host |= line.toLowerCase().startsWith("host:");
				}
				// an HTTP/1.1 request without a Host header is refused
				String text = host ? answer : "{\"error\": \"no Host header\"}";
				byte[] body = text.getBytes("UTF-8");
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 " + (host ? "200 OK" : "400 Bad Request") + "\r\nContent-Type: application/json\r\nTransfer-Encoding: chunked\r\n\r\n"
						+ Integer.toHexString(body.length) + "\r\n" + text + "\r\n0\r\n\r\n").getBytes("UTF-8"));
				out.flush();
				// The connection closes after one answer with no Connection: close header, though
				// an HTTP/1.1 server keeps it open by default.
				socket.close();
			} catch (IOException e) {
				// closed by stop(), or a client that went away
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new Portal("127.0.0.1", args);
		System.out.println("portal stand-in at 127.0.0.1:443 listing " + String.join(", ", args));
		Thread.currentThread().join();
	}
}
