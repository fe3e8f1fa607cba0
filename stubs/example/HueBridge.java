package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for a Philips Hue bridge (a device): its HTTP API for one user name and a few
 * lights (ids "1", "2", ... of model LCT001), and its SSDP answer on UDP port 1900 of its
 * address. A light that is off refuses every change but "on", as a real bridge does.
 * <p>
 * Run: HueBridge &lt;address[:port]&gt; &lt;user name&gt; &lt;light name&gt;... (port 80 by default)
 */
public class HueBridge implements HttpHandler, Runnable {

	private String address;
	private String user;
	private Map lights = new LinkedHashMap();
	private HttpServer server;
	private DatagramSocket ssdp;
	private Thread ssdpThread;

	public HueBridge(String address, int port, String user, String[] names) throws IOException {
		this.address = address;
		this.user = user;
		for (int i = 0; i < names.length; i++) {
			JSONObject state = new JSONObject().put("on", false).put("bri", 128).put("hue", 0).put("sat", 0)
					.put("xy", new JSONArray().put(0.3).put(0.3)).put("ct", 300).put("effect", "none")
					.put("alert", "none").put("colormode", "hs").put("reachable", true);
			lights.put(String.valueOf(i + 1), new JSONObject().put("name", names[i]).put("modelid", "LCT001").put("state", state));
		}
		ssdp = new DatagramSocket(new InetSocketAddress(address, 1900));
		ssdpThread = new Thread(this, "ssdp " + address);
		ssdpThread.setDaemon(true);
		ssdpThread.start();
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", this);
		server.start();
	}

	/**
	 * @return the state of a light, as the bridge holds it
	 */
	public JSONObject getState(String id) {
		synchronized (lights) {
			return new JSONObject(((JSONObject) lights.get(id)).getJSONObject("state").toString());
		}
	}

	public void stop() throws InterruptedException {
		ssdp.close();
		ssdpThread.join();
		server.stop(0);
	}

	/**
	 * @return the 12 hex digits that name the bridge of an address, made from its last three bytes
	 */
	public static String getId(String address) throws IOException {
		byte[] bytes = InetAddress.getByName(address).getAddress();
		// The stub makes the id from the IP address, while a real bridge's id comes from its MAC
		// address.
		return String.format("001788%02x%02x%02x", bytes[1], bytes[2], bytes[3]);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Object answer;
		synchronized (lights) {
			// Any path outside /api, including the /description.xml named in the SSDP answer, gets
			// the unauthorized-user error here, while a real bridge serves its UPnP description
			// there.
			if (path.length < 3 || !path[1].equals("api") || !path[2].equals(user)) {
				answer = new JSONArray().put(error(1, "/", "unauthorized user"));
			} else if (path.length == 3) {
				// A real bridge answers this path with its whole datastore, including groups,
				// config and schedules as well as lights, but this stub answers with the lights
				// alone.
				answer = new JSONObject().put("lights", getLights());
			} else if (path.length == 4) {
				answer = getLights();
			} else if (!lights.containsKey(path[4])) {
				answer = new JSONArray().put(error(3, "/lights/" + path[4] + (path.length > 5 ? "/state" : ""),
						"resource, /lights/" + path[4] + ", not available"));
			} else if (path.length == 5) {
				answer = lights.get(path[4]);
			} else {
				InputStream in = exchange.getRequestBody();
				answer = update(path[4], new JSONObject(new JSONTokener(in)));
				in.close();
			}
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject getLights() {
		JSONObject result = new JSONObject();
		Iterator ids = lights.keySet().iterator();
		while (ids.hasNext()) {
			String id = (String) ids.next();
			result.put(id, lights.get(id));
		}
		return result;
	}

	/**
	 * Applies each field of the body and answers it; a light that is off takes only "on".
	 */
	private JSONArray update(String id, JSONObject body) {
		JSONObject state = ((JSONObject) lights.get(id)).getJSONObject("state");
		boolean on = state.getBoolean("on") || body.optBoolean("on");
		JSONArray answer = new JSONArray();
		Iterator fields = body.keys();
		while (fields.hasNext()) {
			String field = (String) fields.next();
			String fieldAddress = "/lights/" + id + "/state/" + field;
			if (!on && !field.equals("on")) {
				answer.put(error(201, fieldAddress, "parameter, " + field + ", is not modifiable. Device is set to off."));
				continue;
			}
			// Each field of the body is stored unchecked, while a real bridge answers an unknown
			// parameter with error 6 and an out-of-range value with error 7.
			state.put(field, body.get(field));
			if (field.equals("hue") || field.equals("sat")) {
				state.put("colormode", "hs");
			} else if (field.equals("xy") || field.equals("ct")) {
				state.put("colormode", field);
			}
			answer.put(new JSONObject().put("success", new JSONObject().put(fieldAddress, body.get(field))));
		}
		return answer;
	}

	private static JSONObject error(int type, String errorAddress, String description) {
		return new JSONObject().put("error", new JSONObject().put("type", type)
				.put("address", errorAddress).put("description", description));
	}

	/**
	 * Answers each M-SEARCH that reaches the SSDP socket.
	 */
	public void run() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(request);
				if (!new String(request.getData(), 0, request.getLength(), "US-ASCII").startsWith("M-SEARCH")) {
					continue;
				}
				byte[] answer = ("HTTP/1.1 200 OK\r\n"
						+ "CACHE-CONTROL: max-age=100\r\n"
						+ "EXT:\r\n"
						+ "LOCATION: http://" + address + ":80/description.xml\r\n"
						+ "SERVER: Linux/3.14.0 UPnP/1.0 IpBridge/1.0\r\n"
						+ "ST: upnp:rootdevice\r\n"
						+ "USN: uuid:2f402f80-da50-11e1-9b23-" + getId(address) + "::upnp:rootdevice\r\n\r\n").getBytes("US-ASCII");
				ssdp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String[] hostAndPort = args[0].split(":");
		int port = hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 80;
		String[] names = new String[args.length - 2];
		System.arraycopy(args, 2, names, 0, names.length);
		new HueBridge(hostAndPort[0], port, args[1], names);
		System.out.println("Hue bridge stand-in at " + hostAndPort[0] + ":" + port + " for user " + args[1]);
	}
}
