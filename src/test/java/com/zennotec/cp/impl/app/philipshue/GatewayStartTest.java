/*
 * Checks that the bundle starts and stops, how the configuration file becomes bridges, bulbs and
 * overwrite flags, and how an xy light state is turned into HS.
 */
package com.zennotec.cp.impl.app.philipshue;

import static org.junit.Assert.*;

import com.zennotec.cp.impl.app.philipshue.data.Bridge;
import com.zennotec.cp.impl.app.philipshue.data.LightState;

import example.Gateway;

import org.json.JSONObject;
import org.junit.Test;

public class GatewayStartTest {

	@Test
	public void bundleStartsHandsOutServiceAndStops() throws Exception {
		Gateway gateway = new Gateway(TestSupport.config("{}"));
		Activator activator = gateway.getActivator();
		assertTrue(gateway.getService() instanceof PhilipsHueAppService);
		assertArrayEquals(new String[] { "CP-PHILIPSH" }, activator.getApplicationTypes());
		assertEquals(1, activator.getInstanceType("CP-PHILIPSH"));
		// The timer and thread pool exist only while the gateway runs and are null after stop.
		assertNotNull(activator.getTimer());
		assertNotNull(activator.getThreadPool());
		gateway.stop();
		assertNull(activator.getTimer());
		assertNull(activator.getThreadPool());
	}

	@Test
	public void configurationRules() throws Exception {
		Gateway gateway = new Gateway(TestSupport.config("{'OVERWRITE_OFF': true,"
				+ " 'BRIDGE1': {'POLL_CYCLE': 500, 'B': {'ID': '3', 'NAME': 'c'}, 'A': {'ID': '1', 'NAME': 'a'}},"
				+ " 'BRIDGE2': {'NAME': 'Hall'}, 'BRIDGE3': {'POLL_CYCLE': -5}, 'BRIDGE5': {'NAME': 'skipped'}}"));
		Bridge[] bridges = ConfigurationHandler.getConfiguredBridges();
		// BRIDGE5 is not read because BRIDGE4 is missing, which leaves three bridges.
		assertEquals(3, bridges.length);
		assertEquals("Bridge 1", bridges[0].getName());
		assertEquals("Hall", bridges[1].getName());
		// Bulbs keep their order in the file, B before A, not the order of their keys.
		assertEquals("3", bridges[0].getAssociatedLightBulbs()[0].getId());
		assertEquals("1", bridges[0].getAssociatedLightBulbs()[1].getId());
		// A poll cycle of 500 becomes 300, a missing one becomes 30, and -5 becomes 0.
		assertEquals(300, bridges[0].getPollTimeout());
		assertEquals(30, bridges[1].getPollTimeout());
		assertEquals(0, bridges[2].getPollTimeout());
		assertFalse(ConfigurationHandler.isOverwriteEffect());
		assertFalse(ConfigurationHandler.isOverwriteAlert());
		// Only OVERWRITE_OFF is set; on defaults to true, and effect and alert to false.
		assertTrue(ConfigurationHandler.isOverwriteOn());
		assertTrue(ConfigurationHandler.isOverwriteOff());
		gateway.stop();
	}

	@Test
	public void xyLightStateBecomesHSInsideTheGamut() throws Exception {
		LightState red = JSONUtils.readLightState(new JSONObject("{'colormode': 'xy', 'xy': [0.675, 0.322], 'bri': 255}"), "LCT001");
		assertEquals(LightState.MODE_HS, red.getMode());
		// the red corner of gamut B is 255,71,0 in RGB
		assertEquals(71 / 255.0 / 6, red.getHue(), 0.001);
		assertEquals(1, red.getSaturation(), 0.001);
		assertEquals(0xff4700, red.getRGBColor());
		// (0.8, 0.2) lies outside gamut B. Its projection onto the red-to-green edge has t below
		// 0, and onto the blue-to-red edge t ≈ 1.09. Both clamp to the red corner, so it gets
		// red's colour.
		LightState outside = JSONUtils.readLightState(new JSONObject("{'colormode': 'xy', 'xy': [0.8, 0.2]}"), "LCT001");
		assertEquals(red.getRGBColor(), outside.getRGBColor());
		// For an unknown model the gamut is the whole GAMUT_ANY triangle, and the point lies on
		// its edge x + y = 1, so it is not pulled to gamut B's red corner.
		assertNotEquals(ColorUtils.colorFromXY(new float[] { 0.8f, 0.2f }, "LCT001"),
				ColorUtils.colorFromXY(new float[] { 0.8f, 0.2f }, "other"));
	}
}
