/*
 * Sends HTTP requests to bridges and turns the replies into data objects. Each read or update
 * fills a URL template with format, sends it through RequestSender and logs the raw reply when
 * debug is on. The reply then goes to a JSONUtils parser, and update bodies come from JSONUtils
 * builders. Discovery combines a web lookup with a UPnP search run by one shared static manager,
 * then merges the two lists. No bridge state is kept here, and every call goes to the network.
 */
package com.zennotec.cp.impl.app.philipshue;

import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.impl.app.philipshue.data.BridgeBase;
import com.zennotec.cp.impl.app.philipshue.data.LightBulb;
import com.philips.lighting.hue.sdk.upnp.PHUpnpManager;

import java.util.LinkedList;
import java.util.List;

public class PhilipsHueAdmin {
	
	/**
	 * Queried with GET and no body, and the reply is parsed as a JSON array of bridge entries.
	 */
	private static final String FIND_BRIDGES_URL = "https://www.meethue.com/api/nupnp";
	
	// API for the bridge
	private static final String BRIDGE_FULL_STATE_URL = "http://%s/api/%s";
	private static final String LIST_BRIDGE_LIGHTS_URL = "http://%s/api/%s/lights";
	private static final String GET_BRIDGE_LIGHT_URL = "http://%s/api/%s/lights/%s";
	private static final String SET_BRIDGE_LIGHT_URL = "http://%s/api/%s/lights/%s/state";
	
	private static PHUpnpManager upnpManager= new PHUpnpManager();
	
	/**
	 * Web search runs first, and a failure there is logged and treated as no result. If the web
	 * search fails, only the UPnP result is returned. Otherwise UPnP runs too, and a UPnP failure
	 * or null leaves the web list alone. When both succeed, the lists are merged.
	 */
	public static PhilipsHueBridge[] getAllBridges() throws Exception {
		PhilipsHueBridge[] webBridgeSearchResult = null;
		try {
			webBridgeSearchResult = webBridgeSearch();
		} catch (Exception e) {
			Logger.error("", e);
		}
		if (webBridgeSearchResult == null) {
			// web search failed, rely on upnp only
			return upnpBridgeSearch();
		}
		PhilipsHueBridge[] upnpBridgeSearchResult = null;
		try {
			upnpBridgeSearchResult = upnpBridgeSearch();
		} catch (Exception e) {
			Logger.error("", e);
		}
		if (upnpBridgeSearchResult == null) {
			// if upnp search failed, return the website results
			return webBridgeSearchResult;
		} else {
			// return merged result
			return mergeResults(webBridgeSearchResult, upnpBridgeSearchResult);
		}
	}
		
	/**
	 * Returns bulbs with names only. Use getLightBulbsWithState when model and state are needed.
	 */
	public static LightBulb[] getLightBulbs(BridgeBase bridge) throws Exception {
		String response = RequestSender.sendRequest(RequestSender.GET,
				format(LIST_BRIDGE_LIGHTS_URL, new String[]{bridge.getIPAddress(), 
						bridge.getUsername()}), null, null);
		if (Logger.isDebugOn()) Logger.debug("list all bulbs result: " + response);
		
		return JSONUtils.parseListLightsResponse(response, bridge);
	}

	public static LightBulb getLightBulb(BridgeBase bridge, String lightId) throws Exception{
		String response = RequestSender.sendRequest(RequestSender.GET,
				format(GET_BRIDGE_LIGHT_URL, new String[]{bridge.getIPAddress(), 
						bridge.getUsername(), lightId}), null, null);
		if (Logger.isDebugOn()) Logger.debug("get bulb result: " + response);
		
		return JSONUtils.parseGetLightResponse(response, bridge, lightId);
	}

	/**
	 * Reads the whole bridge state in one request and returns every light with model and state.
	 */
	public static LightBulb[] getLightBulbsWithState(BridgeBase bridge) throws Exception {
		String response = RequestSender.sendRequest(RequestSender.GET,
				format(BRIDGE_FULL_STATE_URL, new String[]{bridge.getIPAddress(), 
						bridge.getUsername()}), null, null);
		if (Logger.isDebugOn()) Logger.debug("brudge full state bulbs result: " + response);
		
		return JSONUtils.parseGetFullStateResponse(response, bridge);
	}
	
	/**
	 * Every update is a PUT of a JSON body to the light's state URL. Network and parse failures
	 * propagate as Exception, while per-property bridge errors come back inside the
	 * UpdateResponse. Here a colorMode other than MODE_HS or MODE_CT throws before any request is
	 * sent.
	 */
	public static UpdateResponse updateLightBulbColor(String bridgeIPAddress, String bridgeUsername, 
			String bulbModel, String bulbId, boolean isOn, String colorMode, int color, int colorTemperature) throws Exception {
		String response = RequestSender.sendRequest(RequestSender.PUT,
				format(SET_BRIDGE_LIGHT_URL, new String[]{bridgeIPAddress, 
						bridgeUsername, bulbId}), 
						JSONUtils.getUpdateColorParameters(bulbModel, colorMode, isOn, color, colorTemperature).toString(), null);
		if (Logger.isDebugOn()) Logger.debug("update bulb result: " + response);
		
		return JSONUtils.parseUpdateResponse(response);
	}

	/**
	 * Depending on configuration, a brightness of 0 also puts on false into the body and switches
	 * the bulb off.
	 */
	public static UpdateResponse updateLightBulbBrightness(String bridgeIPAddress, String bridgeUsername, 
			String bulbId, int brightness, int colorTemperature) throws Exception {
		String response = RequestSender.sendRequest(RequestSender.PUT,
				format(SET_BRIDGE_LIGHT_URL, new String[]{bridgeIPAddress, 
						bridgeUsername, bulbId}), 
						JSONUtils.getUpdateBrightnessParameters(brightness, colorTemperature).toString(), null);
		if (Logger.isDebugOn()) Logger.debug("update bulb result: " + response);
		
		return JSONUtils.parseUpdateResponse(response);
	}
	
	public static UpdateResponse updateLightBulbColorTemperature(String bridgeIPAddress, String bridgeUsername, 
			String bulbId, int brightness, int colorTemperature) throws Exception {
		String response = RequestSender.sendRequest(RequestSender.PUT,
				format(SET_BRIDGE_LIGHT_URL, new String[]{bridgeIPAddress, 
						bridgeUsername, bulbId}), 
						JSONUtils.getUpdateColorTemperatureParameters(brightness, colorTemperature).toString(), null);
		if (Logger.isDebugOn()) Logger.debug("update bulb result: " + response);
		
		return JSONUtils.parseUpdateResponse(response);
	}
	
	/**
	 * The body carries on alone, with no configured overrides added.
	 */
	public static UpdateResponse updateLightBulbOnState(String bridgeIPAddress, String bridgeUsername,
			String bulbId, boolean isOn) throws Exception {
		String response = RequestSender.sendRequest(RequestSender.PUT,
				format(SET_BRIDGE_LIGHT_URL, new String[]{bridgeIPAddress, 
						bridgeUsername, bulbId}), JSONUtils.getUpdateOnStateParameters(isOn).toString(), null);
		if (Logger.isDebugOn()) Logger.debug("update bulb on/off: " + response);
		
		return JSONUtils.parseUpdateResponse(response);
	}
	
	public static UpdateResponse updateLightBulbEffect(String bridgeIPAddress, String bridgeUsername,
			String bulbId, String effect) throws Exception {
		String response = RequestSender.sendRequest(RequestSender.PUT,
				format(SET_BRIDGE_LIGHT_URL, new String[]{bridgeIPAddress, 
						bridgeUsername, bulbId}), JSONUtils.getUpdateEffectParameters(effect).toString(), null);
		if (Logger.isDebugOn()) Logger.debug("update bulb on/off: " + response);
		
		return JSONUtils.parseUpdateResponse(response);
	}
	
	public static UpdateResponse updateLightBulbAlert(String bridgeIPAddress, String bridgeUsername,
			String bulbId, String alert) throws Exception {
		String response = RequestSender.sendRequest(RequestSender.PUT,
				format(SET_BRIDGE_LIGHT_URL, new String[]{bridgeIPAddress, 
						bridgeUsername, bulbId}), JSONUtils.getUpdateAlertParameters(alert).toString(), null);
		if (Logger.isDebugOn()) Logger.debug("update bulb on/off: " + response);
		
		return JSONUtils.parseUpdateResponse(response);
	}
	
	private static PhilipsHueBridge[] webBridgeSearch() throws Exception {
		String response = RequestSender.sendRequest(RequestSender.GET,
				FIND_BRIDGES_URL, null, null);
		if (Logger.isDebugOn()) Logger.debug("find bridges web search result: " + response);
		
		return JSONUtils.parseFindBridgesResponse(response);
	}

	private static PhilipsHueBridge[] upnpBridgeSearch() {
		return UPNPUtils.parseSearchResponse(upnpManager.startSearch());
	}
	
	/**
	 * Equality is judged by equals. For example, UPnP [A,B] and web [B2,C], where B2 equals B,
	 * give [A,B,C], with B renamed to B2's name.
	 */
	private static PhilipsHueBridge[] mergeResults(PhilipsHueBridge[] webSearchResult,
			PhilipsHueBridge[] upnpSearchResult) {
		List result = new LinkedList();
		
		// firstly add all upnp results
		for (int i = 0; i < upnpSearchResult.length; i++) {
			result.add(upnpSearchResult[i]);
		}
		// then iterate through the web results and add those
		// not found in the upnp results
		for (int i = 0; i < webSearchResult.length; i++) {
			if (!result.contains(webSearchResult[i])) {
				result.add(webSearchResult[i]);
			} else {
				// The UPnP object is the one kept, so it must be a BridgeBase for the cast and
				// setName.
				BridgeBase bridge = (BridgeBase)result.get(result.indexOf(webSearchResult[i]));
				// take the name from the web result
				bridge.setName(webSearchResult[i].getName());
			}
		}
		
		// now, the result should contain all the entities found by both
		// web and upnp search
		if (Logger.isDebugOn()) {
			Logger.debug("results from bridge searches: ");
			Logger.debug("web results: ");
			for (int i = 0; i < webSearchResult.length; i++) {
				Logger.debug(String.valueOf(webSearchResult[i]));
			}
			Logger.debug("upnp results: ");
			for (int i = 0; i < upnpSearchResult.length; i++) {
				Logger.debug(String.valueOf(upnpSearchResult[i]));
			}
			Logger.debug("final results: " + result);
		}
		
		return (PhilipsHueBridge[])result.toArray(new PhilipsHueBridge[result.size()]);
	}
	
	/**
	 * Simple String format where the place holder is %s
	 * 
	 * @param format The format string.
	 * @param values The values to replace the place holders
	 * 
	 * @return The formatted string.
	 */
	private static String format(String format, String[] values) {
		// Surplus values are ignored once no placeholder remains, and surplus placeholders stay
		// literal. For example, "%s/x/%s" with {"a","b"} gives "a/x/b", and "%s-%s" with {"a"}
		// gives "a-%s".
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i < values.length; i++) {
			int index = format.indexOf("%s");
			if (index == -1) {
				break;
			}

			buffer.append(format.substring(0, index));
			buffer.append(values[i]);
			
			// Cutting the string after the placeholder lets the next indexOf find the next one. It
			// also keeps a %s inside an inserted value from being replaced.
			format = format.substring(index+2);
		}
		buffer.append(format);
		
		return buffer.toString();
	}

}
