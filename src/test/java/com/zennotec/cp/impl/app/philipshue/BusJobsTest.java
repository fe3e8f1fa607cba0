package com.zennotec.cp.impl.app.philipshue;

import static org.junit.Assert.*;

import com.zennotec.cp.impl.app.philipshue.data.LightBulb;
import com.zennotec.cp.impl.app.philipshue.data.LightState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPColor;

import example.Gateway;
import example.HueBridge;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The bus jobs through the gateway example, against a bridge stand-in polled every second.
 */
public class BusJobsTest {

	/**
	 * POLL_CYCLE is rewritten by start(); 1 polls every second, while 300 keeps polls out of the
	 * request tests.
	 */
	private static final String BRIDGE = "{'ADDRESS': '127.0.0.5:8085', 'USER_NAME': 'user', 'POLL_CYCLE': 1,"
			+ " 'B1': {'ID': '1', 'NAME': 'A'}, 'B2': {'ID': '2', 'NAME': 'B'}}";

	private HueBridge bridge;
	private HueBridge second;
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		bridge = new HueBridge("127.0.0.5", 8085, "user", new String[] { "A", "B" });
	}

	@After
	public void tearDown() throws Exception {
		if (gateway != null) {
			gateway.stop();
		}
		bridge.stop();
		if (second != null) {
			second.stop();
		}
	}

	/**
	 * Starts the gateway with BRIDGE1 on the stand-in, polled every pollCycle seconds, and the
	 * other settings given, and reads the first poll.
	 */
	private List start(String settings, int pollCycle) throws Exception {
		gateway = new Gateway(TestSupport.config("{" + settings + " 'BRIDGE1': "
				+ BRIDGE.replace("'POLL_CYCLE': 1", "'POLL_CYCLE': " + pollCycle) + "}"));
		// The first poll gives four lines for each of the two bulbs; TestSupport.config has
		// cleared earlier output, so these are the first bus lines.
		return TestSupport.bus(8);
	}

	/**
	 * Changes a light on the stand-in, as the Hue app would; single quotes stand for double ones.
	 */
	private void put(String light, String body) throws Exception {
		// Goes straight to the server, past the gateway, so only polling can report the change.
		HTTPRequestsHandler.sendRequest("PUT", "http://127.0.0.5:8085/api/user/lights/" + light + "/state",
				body.replace('\'', '"'), null);
	}

	/**
	 * Checks the server every 20 ms for up to 5 s, comparing by toString so an Integer matches a
	 * JSON number; on timeout it returns the last value, so the assertion shows what was found.
	 */
	private Object await(String light, String field, Object value) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!bridge.getState(light).get(field).toString().equals(value.toString()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return bridge.getState(light).get(field);
	}

	@Test
	public void pollingReportsAllThenChanges() throws Exception {
		assertEquals(Arrays.asList(new String[] { "0 = false", "1 = 128,128,128", "5 = 128", "11 = true",
				"20 = false", "21 = 128,128,128", "25 = 128", "31 = true" }), start("", 1));
		put("2", "{'on': true}");
		// Switching light 2 on reports its on state and brightness, but not its unchanged colour.
		assertEquals(Arrays.asList(new String[] { "20 = true", "25 = 128" }), TestSupport.bus(2));
		put("2", "{'bri': 60}");
		// Brightness 60 on a light with no colour set shows as grey 60,60,60 as well as brightness
		// 60.
		assertEquals(Arrays.asList(new String[] { "21 = 60,60,60", "25 = 60" }), TestSupport.bus(2));
		// No line within 1500 ms, which spans at least one more poll, shows that only changes are
		// reported.
		assertEquals(0, TestSupport.quiet(1500).size());
	}

	@Test
	public void pollingReportsColourInHSAndTemperatureInCT() throws Exception {
		start("", 1);
		put("1", "{'on': true, 'ct': 326}");
		// ct 326 is reported as 128 on datapoint 6, the inverse mapping checked in
		// colourTemperatureScaleEnds.
		assertEquals(Arrays.asList(new String[] { "0 = true", "6 = 128", "5 = 128" }), TestSupport.bus(3));
		put("1", "{'hue': 21845, 'sat': 255}");
		// hue 21845 is 21845 / 65535 = 1/3; HSBtoRGB(1/3, 1, 128/255) falls in sector 2 with f 0,
		// so p and t are 0 and the colour is 0,128,0.
		assertEquals(Arrays.asList(new String[] { "1 = 0,128,0" }), TestSupport.bus(1));
	}

	@Test
	public void switchReportsTheOnStateWhenItChanges() throws Exception {
		start("", 300);
		gateway.getService().handleRequest(0, Boolean.TRUE);
		assertEquals(Arrays.asList(new String[] { "0 = true" }), TestSupport.bus(1));
		assertEquals(Boolean.TRUE, await("1", "on", Boolean.TRUE));
		// The second TRUE meets a light that is already on and must print nothing, else bus(1)
		// would read "0 = true".
		gateway.getService().handleRequest(0, Boolean.TRUE);
		gateway.getService().handleRequest(0, Boolean.FALSE);
		assertEquals(Arrays.asList(new String[] { "0 = false" }), TestSupport.bus(1));
		assertEquals(Boolean.FALSE, await("1", "on", Boolean.FALSE));
	}

	@Test
	public void colourAndComponents() throws Exception {
		start("", 300);
		gateway.getService().handleRequest(1, new DPColor(255, 0, 0));
		// Setting red on an off light reports the light on, with brightness 255, its largest
		// component.
		assertEquals(Arrays.asList(new String[] { "0 = true", "5 = 255" }), TestSupport.bus(2));
		JSONObject state = bridge.getState("1");
		assertEquals("hs", state.get("colormode"));
		assertEquals(255, state.getInt("sat"));
		// Datapoint 3 sets green to 128, giving 255,128,0. getHSB then gives hue 128 / 255 / 6 ≈
		// 0.0837, times 65535 ≈ 5482.7, rounded to 5483. Brightness stays 255 because red is still
		// the largest component.
		gateway.getService().handleRequest(3, Integer.valueOf(128));
		int hue = Math.round(ColorUtils.getHSB(ColorUtils.rgb(255, 128, 0))[0] * 65535);
		assertEquals(Integer.valueOf(hue), await("1", "hue", Integer.valueOf(hue)));
		assertEquals(255, bridge.getState("1").getInt("bri"));
	}

	@Test
	public void brightnessAndTemperature() throws Exception {
		start("", 300);
		gateway.getService().handleRequest(5, Integer.valueOf(51));
		// Brightness 51 turns the light on and reports the colour as grey 51,51,51.
		assertEquals(Arrays.asList(new String[] { "0 = true", "1 = 51,51,51" }), TestSupport.bus(2));
		assertEquals(Integer.valueOf(51), await("1", "bri", Integer.valueOf(51)));
		gateway.getService().handleRequest(6, Integer.valueOf(0));
		// Values 0 and 255 on datapoint 6 map to colour temperatures 500 and 153, and put the
		// light in ct mode.
		assertEquals(Integer.valueOf(500), await("1", "ct", Integer.valueOf(500)));
		assertEquals("ct", bridge.getState("1").get("colormode"));
		gateway.getService().handleRequest(6, Integer.valueOf(255));
		assertEquals(Integer.valueOf(153), await("1", "ct", Integer.valueOf(153)));
	}

	@Test
	public void effectAndAlertByNumberAndName() throws Exception {
		start("", 300);
		gateway.getService().handleRequest(0, Boolean.TRUE);
		// Effect and alert take a number on datapoints 7 and 9 and a name on 8 and 10: 1 is
		// colorloop and 2 is lselect.
		gateway.getService().handleRequest(7, Integer.valueOf(1));
		assertEquals("colorloop", await("1", "effect", "colorloop"));
		gateway.getService().handleRequest(8, "none");
		assertEquals("none", await("1", "effect", "none"));
		gateway.getService().handleRequest(9, Integer.valueOf(2));
		assertEquals("lselect", await("1", "alert", "lselect"));
		gateway.getService().handleRequest(10, "select");
		assertEquals("select", await("1", "alert", "select"));
	}

	@Test
	public void harmlessMistakesSendNothing() throws Exception {
		start("", 300);
		gateway.getService().handleRequest(5, "bright");
		// TestSupport.await consumes printed lines up to the match, so each log message must
		// appear before the next check.
		TestSupport.await("[PhilipsHue] DP value is not correct: bright");
		gateway.getService().handleRequest(12, Integer.valueOf(1));
		TestSupport.await("[PhilipsHue] Datapoint id is invalid: 12");
		// No bus line within 200 ms, and the bulb still off, show that neither mistake reached the
		// bridge.
		assertEquals(0, TestSupport.quiet(200).size());
		assertEquals(false, bridge.getState("1").getBoolean("on"));
	}

	@Test
	public void wrongUserNameOnlyStopsThatBridgeAndIdsOfTheSecondBridgeAgree() throws Exception {
		second = new HueBridge("127.0.0.6", 8086, "user", new String[] { "C", "D" });
		gateway = new Gateway(TestSupport.config("{'BRIDGE1': " + BRIDGE.replace("'user'", "'wrong'")
				+ ", 'BRIDGE2': " + BRIDGE.replace("127.0.0.5:8085", "127.0.0.6:8086") + "}"));
		// BRIDGE1 uses username 'wrong' while the server expects 'user', so only BRIDGE2 reports;
		// the lines are compared as a set, so their order is not checked.
		assertEquals(new HashSet(Arrays.asList(new String[] { "1000 = false", "1001 = 128,128,128", "1005 = 128",
				"1011 = true", "1020 = false", "1021 = 128,128,128", "1025 = 128", "1031 = true" })), new HashSet(TestSupport.bus(8)));
		// BRIDGE1 stays silent over more than one poll cycle.
		assertEquals(0, TestSupport.quiet(1500).size());
		// 1020 means bridge 1 (plus 1000), bulb 1 (plus 20), datapoint 0, so light 2 of the second
		// server must switch on.
		gateway.getService().handleRequest(1020, Boolean.TRUE);
		assertEquals(Arrays.asList(new String[] { "1020 = true" }), TestSupport.bus(1));
		assertEquals(true, second.getState("2").getBoolean("on"));
	}

	@Test
	public void quitCancelsPolling() throws Exception {
		start("", 1);
		gateway.stop();
		// Cleared so that tearDown does not stop the gateway a second time.
		gateway = null;
		put("1", "{'on': true}");
		// 2500 ms covers more than two one-second poll cycles.
		assertEquals(0, TestSupport.quiet(2500).size());
	}

	@Test
	public void refusedColourChangesNothing() throws Exception {
		start("'OVERWRITE_ON': false,", 300);
		// Without OVERWRITE_ON the request has no on field, as requestBodiesUnderOverwriteFlags
		// shows, so the light stays off and the update fails.
		gateway.getService().handleRequest(1, new DPColor(255, 0, 0));
		TestSupport.await("[PhilipsHue] Update was not successfull");
		assertEquals(0, TestSupport.quiet(500).size());
		LightState state = ((LightBulb) ConfigurationHandler.getLightBulb(0, 0)).getLightState();
		assertFalse(state.isOn());
		// The cached state of bulb 0 must keep the first poll's values: off and grey 128,128,128.
		assertEquals(ColorUtils.rgb(128, 128, 128), state.getRGBColor());
	}

	@Test
	public void colourTemperatureScaleEnds() {
		// Inputs outside 0 to 255 and 153 to 500 are clamped. 128 fits a straight line from 500
		// down to 153: 500 - 128 × 347 / 255 ≈ 325.8, rounded 326. Going back, (500 - 326) × 255 /
		// 347 ≈ 127.9, rounded 128.
		assertEquals(500, PhilipsHueAppService.mapToCT(0));
		assertEquals(153, PhilipsHueAppService.mapToCT(255));
		assertEquals(500, PhilipsHueAppService.mapToCT(-10));
		assertEquals(153, PhilipsHueAppService.mapToCT(300));
		assertEquals(0, PhilipsHueAppService.mapFromCT(500));
		assertEquals(255, PhilipsHueAppService.mapFromCT(153));
		assertEquals(0, PhilipsHueAppService.mapFromCT(600));
		assertEquals(255, PhilipsHueAppService.mapFromCT(100));
		assertEquals(326, PhilipsHueAppService.mapToCT(128));
		assertEquals(128, PhilipsHueAppService.mapFromCT(326));
	}

	@Test
	public void requestBodiesUnderOverwriteFlags() throws Exception {
		ConfigNode config = new ConfigNode("root");
		config.setProperty("OVERWRITE_ON", Boolean.FALSE);
		// initConfiguration reads the flags when called, so each change to config needs another
		// call before bodies are built.
		ConfigurationHandler.initConfiguration(config, null);
		// With OVERWRITE_ON false, the bodies carry only the value itself.
		assertEquals("{\"bri\":0}", JSONUtils.getUpdateBrightnessParameters(0, 300).toString());
		assertEquals("{\"ct\":300}", JSONUtils.getUpdateColorParameters("LCT001", "ct", true, 0, 300).toString());
		config.setProperty("OVERWRITE_ON", Boolean.TRUE);
		config.setProperty("OVERWRITE_OFF", Boolean.TRUE);
		config.setProperty("OVERWRITE_EFFECT", Boolean.TRUE);
		config.setProperty("OVERWRITE_ALERT", Boolean.TRUE);
		ConfigurationHandler.initConfiguration(config, null);
		// With all flags on, brightness 0 switches the light off and resets effect and alert to
		// none.
		JSONObject body = JSONUtils.getUpdateBrightnessParameters(0, 300);
		assertEquals(false, body.get("on"));
		assertEquals("none", body.get("effect"));
		assertEquals("none", body.get("alert"));
		assertEquals(true, JSONUtils.getUpdateColorTemperatureParameters(10, 300).get("on"));
		assertEquals(false, JSONUtils.getUpdateColorTemperatureParameters(0, 300).get("on"));
		// Colour 0 switches the light off while 0x102030 switches it on; mode xy is refused with
		// IllegalArgumentException.
		assertEquals(false, JSONUtils.getUpdateColorParameters("LCT001", "hs", true, 0, 0).get("on"));
		assertEquals(true, JSONUtils.getUpdateColorParameters("LCT001", "hs", true, 0x102030, 0).get("on"));
		try {
			JSONUtils.getUpdateColorParameters("LCT001", "xy", true, 0, 0);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void updateResponses() throws Exception {
		UpdateResponse response = JSONUtils.parseUpdateResponse("[{'success': {'/lights/1/state/on': false}},"
				.replace('\'', '"') + "{'error': {'type': 201, 'address': '/lights/1/state/bri', 'description': 'off'}}]".replace('\'', '"'));
		// on succeeded with false and bri failed. effect, absent from the answer, counts as
		// success, while colour, also absent, does not. An empty answer leaves the light on.
		assertFalse(response.isOnAfterUpdate());
		assertTrue(response.wasOnUpdateSuccessfull());
		assertFalse(response.wasBrightnessUpdateSuccessfull());
		assertTrue(response.wasEffectUpdateSuccessfull());
		assertFalse(response.wasColorUpdateSuccessfull());
		assertTrue(JSONUtils.parseUpdateResponse("[]").isOnAfterUpdate());
	}
}
