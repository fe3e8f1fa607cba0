package com.zennotec.cp.impl.app.philipshue;

import static org.junit.Assert.*;

import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.app.philipshue.PhilipsHueBridgeApp;
import com.zennotec.cp.app.philipshue.SearchResultHandler;
import com.zennotec.cp.sys.config.ConfigNode;

import example.Gateway;
import example.HueBridge;
import example.Portal;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Bridge search and overwrite: bridge stand-ins on port 80 of 127.0.0.2 (lights 1 A, 2 B) and
 * 127.0.0.3 (lights 1 C, 2 D, 3 E), the portal listing both, the UPnP search pointed at 127.0.0.3.
 */
public class BridgeSearchTest {

	private HueBridge first;
	private HueBridge second;
	private Portal portal;
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		first = new HueBridge("127.0.0.2", 80, "user", new String[] { "A", "B" });
		second = new HueBridge("127.0.0.3", 80, "user", new String[] { "C", "D", "E" });
		portal = new Portal("127.0.0.1", new String[] { "127.0.0.2", "127.0.0.3" });
		// PHUpnpManager reads these properties on each search: it sends its M-SEARCH to port 1900
		// of this address and waits 500 ms for answers. Setting them here before each test undoes
		// the address change made in searchWithNothingAnsweringFindsNothing.
		System.setProperty("hue.upnp.address", "127.0.0.3");
		System.setProperty("hue.upnp.timeout", "500");
	}

	@After
	public void tearDown() throws Exception {
		if (gateway != null) {
			gateway.stop();
		}
		first.stop();
		second.stop();
		portal.stop();
	}

	private PhilipsHueBridge[] search() throws Exception {
		gateway = new Gateway(TestSupport.config("{}"));
		final List results = new ArrayList();
		((PhilipsHueBridgeApp) gateway.getService()).performManualBridgeSearch(new SearchResultHandler() {
			public void searchResult(PhilipsHueBridge[] foundBridges) {
				results.add(foundBridges);
			}
		});
		// Takes the first array the handler received; if the callback has not run by the time
		// performManualBridgeSearch returns, get(0) throws.
		return (PhilipsHueBridge[]) results.get(0);
	}

	@Test
	public void searchMergesUPnPAndPortal() throws Exception {
		PhilipsHueBridge[] found = search();
		assertEquals(2, found.length);
		assertEquals("127.0.0.3", found[0].getIPAddress());
		assertEquals("001788fffe000003", found[0].getName());
		assertEquals("127.0.0.2", found[1].getIPAddress());
	}

	@Test
	public void searchWithThePortalDownFindsByUPnP() throws Exception {
		portal.stop();
		PhilipsHueBridge[] found = search();
		assertEquals(1, found.length);
		assertEquals("001788000003", found[0].getName());
	}

	@Test
	public void searchWithNothingAnsweringFindsNothing() throws Exception {
		portal.stop();
		System.setProperty("hue.upnp.address", "127.0.0.9");
		assertEquals(0, search().length);
	}

	/**
	 * Overwrites BRIDGE1 (old address 127.0.0.4, two bulbs) with a found bridge.
	 */
	private ConfigNode overwrite(String bulbIds, int foundIndex) throws Exception {
		// bulbIds holds two comma-separated ids, written as the ids of bulbs B1 and B2 of BRIDGE1.
		String[] ids = bulbIds.split(",");
		File file = TestSupport.config("{'BRIDGE1': {'ADDRESS': '127.0.0.4', 'USER_NAME': 'user', 'POLL_CYCLE': 1,"
				+ " 'B1': {'ID': '" + ids[0] + "', 'NAME': 'x'}, 'B2': {'ID': '" + ids[1] + "', 'NAME': 'y'}}}");
		gateway = new Gateway(file);
		gateway.execute("search");
		gateway.execute("overwrite 0 " + foundIndex);
		ConfigNode bridge = ConfigNode.load(file).getChild("BRIDGE1");
		assertEquals(ConfigurationHandler.getBridge(0).getIPAddress(), bridge.getProperty("ADDRESS"));
		assertEquals("user", bridge.getProperty("USER_NAME"));
		assertEquals(2, bridge.getChildrenCount());
		// The first poll of the new bridge reports bulb 0 on datapoints 0, 1, 5 and 11; bus(8)
		// waits for both bulbs, but only the first four lines are compared.
		assertEquals(Arrays.asList(new String[] { "0 = false", "1 = 128,128,128", "5 = 128", "11 = true" }),
				TestSupport.bus(8).subList(0, 4));
		return bridge;
	}

	@Test
	public void overwriteWithTheSameIdsUpdatesNamesById() throws Exception {
		ConfigNode bridge = overwrite("2,1", 1);
		assertEquals("127.0.0.2", bridge.getProperty("ADDRESS"));
		assertEquals("2", bridge.getChildAt(0).getProperty("ID"));
		assertEquals("B", bridge.getChildAt(0).getProperty("NAME"));
		assertEquals("A", bridge.getChildAt(1).getProperty("NAME"));
	}

	@Test
	public void overwriteWithOtherIdsTakesBulbsByPosition() throws Exception {
		ConfigNode bridge = overwrite("7,8", 0);
		assertEquals("127.0.0.3", bridge.getProperty("ADDRESS"));
		assertEquals("1", bridge.getChildAt(0).getProperty("ID"));
		assertEquals("C", bridge.getChildAt(0).getProperty("NAME"));
		assertEquals("2", bridge.getChildAt(1).getProperty("ID"));
		assertEquals("D", bridge.getChildAt(1).getProperty("NAME"));
	}

	@Test
	public void upnpAnswersCountOnlyFromBridgesOnceWithAWholeId() {
		String answer = "HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.7:80/description.xml\r\nSERVER: Linux IpBridge/1.0\r\n"
				+ "USN: uuid:2f402f80-da50-11e1-9b23-001788000007::upnp:rootdevice\r\n";
		PhilipsHueBridge[] bridges = UPNPUtils.parseSearchResponse(Arrays.asList(new String[] { answer, answer,
				answer.replace("IpBridge", "Other").replace("0.7", "0.8"),
				answer.replace("001788000007", "0017880007").replace("0.7", "0.9") }));
		assertEquals(1, bridges.length);
		assertEquals("127.0.0.7", bridges[0].getIPAddress());
		assertEquals("001788000007", bridges[0].getName());
	}
}
