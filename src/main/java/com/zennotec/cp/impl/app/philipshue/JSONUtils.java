/*
 * Converts between bridge JSON text and this package's data objects. The parse methods turn
 * discovery, light-list, single-light, full-state and update-result replies into bridges, bulbs,
 * light states and an UpdateResponse. The getUpdate methods build the JSON bodies sent to change a
 * light. Single-light and full-state parsing both go through getLightBulb and then readLightState,
 * so they fill the same fields. Bodies that go through addAdditionalParameters read
 * ConfigurationHandler flags at call time, so the same arguments can give different bodies as the
 * configuration changes.
 */
package com.zennotec.cp.impl.app.philipshue;

import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.impl.app.philipshue.data.BridgeBase;
import com.zennotec.cp.impl.app.philipshue.data.BridgeLazyBulbs;
import com.zennotec.cp.impl.app.philipshue.data.LightBulb;
import com.zennotec.cp.impl.app.philipshue.data.LightState;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/**
	 * Expects a JSON array of bridge objects, and an empty array gives an empty result.
	 * internalipaddress is read with getString, so an entry without it throws JSONException and
	 * aborts the whole parse.
	 */
	public static PhilipsHueBridge[] parseFindBridgesResponse(String response) throws JSONException {
		JSONArray jsonBridges = new JSONArray(response);
		List bridges = new LinkedList();
		for (int i = 0; i < jsonBridges.length(); i++) {
			JSONObject jsonBridge = jsonBridges.getJSONObject(i);
			String ipAddress = jsonBridge.getString("internalipaddress");
			String id = null;
			// The label prefers name over id, and an entry with neither gets N/A. For example,
			// {"id":"x","internalipaddress":...} yields a bridge labelled x.
			if (jsonBridge.has("name")) {
				id = jsonBridge.getString("name");
			} else if (jsonBridge.has("id")) {
				id = jsonBridge.getString("id");
			} else {
				id = "N/A";
			}
			PhilipsHueBridge bridge = new BridgeLazyBulbs(id, ipAddress, null);
			
			if (Logger.isDebugOn()) Logger.debug("bridge created: " + bridge);
			
			bridges.add(bridge);
		}
		
		return (PhilipsHueBridge[])bridges.toArray(new PhilipsHueBridge[bridges.size()]);
	}
	
	/**
	 * The reply is one JSON object keyed by light id, and only each light's name is read here.
	 * Model and state stay unset, unlike bulbs built by getLightBulb. Result order follows keys()
	 * iteration, not the order in the text.
	 */
	public static LightBulb[] parseListLightsResponse(String response, BridgeBase bridge) throws JSONException {
		LinkedList bulbs = new LinkedList();

		if (Logger.isDebugOn()) Logger.debug("get all bulbs result: " + response);
		JSONObject jsonBulbs = new JSONObject(response);
		Iterator keys = jsonBulbs.keys();
		while (keys.hasNext()) {
			String id = (String)keys.next();
			JSONObject val = jsonBulbs.getJSONObject(id);
			
			LightBulb bulb = new LightBulb(id, val.getString("name"));
			// assign bridge
			bulb.setBridge(bridge);
			
			bulbs.add(bulb);
		}
		
		return (LightBulb[])bulbs.toArray(new LightBulb[bulbs.size()]);
	}

	/**
	 * The reply holds a single light's object without its own id, so the caller must pass the id
	 * that was requested.
	 */
	public static LightBulb parseGetLightResponse(String response, BridgeBase bridge, String id) throws JSONException {
		JSONObject jsonLight = new JSONObject(response);
		// parse bulb
		
		return getLightBulb(jsonLight, bridge, id);
	}

	/**
	 * Only the lights section of the full-state object is read and other sections are ignored. A
	 * reply without lights throws JSONException.
	 */
	public static LightBulb[] parseGetFullStateResponse(String response,
    		BridgeBase bridge) throws JSONException {
		List bulbs = new LinkedList();
		
		JSONObject jsonObject = new JSONObject(response);
		JSONObject jsonBulbs = jsonObject.getJSONObject("lights");
		Iterator keys = jsonBulbs.keys();
		while (keys.hasNext()) {
			String id = (String)keys.next();
			JSONObject jsonLight = jsonBulbs.getJSONObject(id);
			// parse bulb
			bulbs.add(getLightBulb(jsonLight, bridge, id));
		}
		
		if (Logger.isDebugOn()) Logger.debug("full state response for bridge: " + bridge + "\n" + bulbs);
		return (LightBulb[])bulbs.toArray(new LightBulb[bulbs.size()]);
	}

	/**
	 * name, modelid and state are required, and any of them missing throws JSONException. The
	 * model is passed on so the parsed state carries it too.
	 */
	private static LightBulb getLightBulb(JSONObject jsonLight,
			BridgeBase bridge, String id) throws JSONException {
		String name = jsonLight.getString("name");
		String model = jsonLight.getString("modelid");
		LightBulb bulb = new LightBulb(id, name);
		// add bridge
		bulb.setBridge(bridge);
		// add model
		bulb.setModel(model);
		// create state
		LightState lightState = readLightState(jsonLight.getJSONObject("state"), model);
		// set state
		bulb.setLightState(lightState);
		
		return bulb;
	}
	
	/**
	 * Only an absent key falls back to its default: on true, colormode MODE_HS, effect and alert
	 * none, reachable true.
	 */
	public static LightState readLightState(JSONObject jsonLightState, String model) throws JSONException {
		// missing fields fall back to defaults
		boolean isOn = getJSONBoolean(jsonLightState, "on", true);
		String mode = getJSONString(jsonLightState, "colormode", LightState.MODE_HS);
		// extra
		String effect = getJSONString(jsonLightState, "effect", "none");
		String alert = getJSONString(jsonLightState, "alert", "none");
		boolean isReachable = getJSONBoolean(jsonLightState, "reachable", true);
		// Color
		// hue is 0-65535, sat, bri 0-255; normalized to 0-1
		float hue = getJSONInt(jsonLightState, "hue", 0) / 65535.0f;
		float saturation = getJSONInt(jsonLightState, "sat", 255) / 255.0f;
		float brightness = getJSONInt(jsonLightState, "bri", 255) / 255.0f;
		// ColorXY
		JSONArray xyArray = (jsonLightState.has("xy")) ? jsonLightState.getJSONArray("xy") : null;
		float x = (xyArray != null) ? (float)xyArray.getDouble(0) : 0.3f;
		float y = (xyArray != null) ? (float)xyArray.getDouble(1) : 0.3f;
		// create light state
		int ct = getJSONInt(jsonLightState, "ct", 255);
		return new LightState(model, isOn, mode, x, y, ct, hue, saturation, brightness, effect, alert, isReachable);
		
	}
    
	/**
	 * This body and the effect and alert bodies skip addAdditionalParameters, so configured
	 * overrides never join them.
	 */
	public static JSONObject getUpdateOnStateParameters(boolean isOn) throws JSONException {
    	JSONObject jsonObject = new JSONObject();
    	jsonObject.put("on", isOn);
    	
    	return jsonObject;
    }
    
	public static JSONObject getUpdateEffectParameters(String effect) throws JSONException {
    	JSONObject jsonObject = new JSONObject();
    	jsonObject.put("effect", effect);
    	
    	return jsonObject;
    }
    
	public static JSONObject getUpdateAlertParameters(String alert) throws JSONException {
    	JSONObject jsonObject = new JSONObject();
    	jsonObject.put("alert", alert);
    	
    	return jsonObject;
    }
	
	/**
	 * Order matters here. The overrides may already have put on true, and a later put replaces it.
	 * So with brightness 0 and isOverwriteOff set, the body ends up with on false.
	 */
	public static JSONObject getUpdateBrightnessParameters(int brightness, int colorTemperature) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("bri", brightness);
		addAdditionalParameters(jsonObject);
		if (brightness == 0 && ConfigurationHandler.isOverwriteOff()) {
			jsonObject.put("on", false);
		}
		
		return jsonObject;
	}
	
	/**
	 * Works like the brightness body, but also writes ct, so one request sets both values.
	 */
	public static JSONObject getUpdateColorTemperatureParameters(int brightness, int colorTemperature) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("bri", brightness);
		jsonObject.put("ct", colorTemperature);
		addAdditionalParameters(jsonObject);
		if (brightness == 0 && ConfigurationHandler.isOverwriteOff()) {
			jsonObject.put("on", false);
		}
		
		return jsonObject;
	}
	
	/**
	 * Overrides are added first so that the HS branch's on false can replace an on true they
	 * wrote. A mode other than MODE_HS or MODE_CT throws IllegalArgumentException.
	 */
	public static JSONObject getUpdateColorParameters(String model, 
			String mode, boolean isOn, int color, int colorTemperature) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		// on and related
		addAdditionalParameters(jsonObject);
		
		if (LightState.MODE_HS.equals(mode)) {
			float[] hsb = ColorUtils.getHSB(color);
			// bridge/bulb ranges
			int brightness = Math.round(hsb[2] * 255);
			jsonObject.put("hue", Math.round(hsb[0] * 65535));
			jsonObject.put("sat", Math.round(hsb[1] * 255));
			jsonObject.put("bri", brightness);
			
			if (brightness == 0 && ConfigurationHandler.isOverwriteOff()) {
				jsonObject.put("on", false);
			}
		} else if (LightState.MODE_CT.equals(mode)) {
			// The CT branch sends only ct plus overrides, with no bri and no brightness-zero off
			// check.
			jsonObject.put("ct", colorTemperature);
		} else {
			throw new IllegalArgumentException();
		}
		
		return jsonObject;
	}
	
	/**
	 * Each flag adds its key on its own. Callers that put on false afterwards override on true.
	 */
	private static void addAdditionalParameters (JSONObject jsonObject) throws JSONException {
		// on and related
		if (ConfigurationHandler.isOverwriteAlert()) {
    		jsonObject.put("alert", "none");
    	}
    	if (ConfigurationHandler.isOverwriteEffect()) {
    		jsonObject.put("effect", "none");
    	}
    	if (ConfigurationHandler.isOverwriteOn()) {
    		jsonObject.put("on", true);
    	}
	}

	/**
	 * A present key is read strictly, so a value of the wrong type throws JSONException instead of
	 * falling back to the default.
	 */
	private static String getJSONString(JSONObject jsonLightState, String key,
			String defValue) throws JSONException {
		if (jsonLightState.has(key)) {
			return jsonLightState.getString(key);
		} else {
			return defValue;
		}
	}

	private static boolean getJSONBoolean(JSONObject jsonLightState, String key,
			boolean defValue) throws JSONException {
		if (jsonLightState.has(key)) {
			return jsonLightState.getBoolean(key);
		} else {
			return defValue;
		}
	}

	private static int getJSONInt(JSONObject jsonLightState, String key,
			int defValue) throws JSONException {
		if (jsonLightState.has(key)) {
			return jsonLightState.getInt(key);
		} else {
			return defValue;
		}
	}

	/**
	 * Each array entry is either a success or an error, and an entry with neither key throws
	 * JSONException. Bridge-reported errors are logged and recorded as failures, not thrown, so
	 * callers must inspect the returned UpdateResponse.
	 */
	public static UpdateResponse parseUpdateResponse(String response) throws JSONException {
		UpdateResponse updateResponse = new UpdateResponse();
		JSONArray jsonResponses = new JSONArray(response);
		for (int i = 0; i < jsonResponses.length(); i++) {
			JSONObject jsonResponse = jsonResponses.getJSONObject(i);
			if (jsonResponse.has("success")) {
				JSONObject update = jsonResponse.getJSONObject("success");
				Iterator keys = update.keys();
				// should only have 1
				String updatedProperty = (String)keys.next();
				Object value = update.get(updatedProperty);
				// keep only the last path segment as property name
				updatedProperty = updatedProperty.substring(updatedProperty.lastIndexOf("/")+1);
				updateResponse.addSuccess(updatedProperty, value);
			} else {
				JSONObject update = jsonResponse.getJSONObject("error");
				String updatedProperty  = update.getString("address");
				// For example, the address /lights/1/state/hue is recorded as a failure of hue.
				updatedProperty = updatedProperty.substring(updatedProperty.lastIndexOf("/")+1);
				updateResponse.addFailure(updatedProperty);
				// report error
				Logger.error("Update was not successfull for property '"+updatedProperty+"'. " +
						"Reason (type: "+update.get("type")+", description: "+update.getString("description") +")", 
						new IllegalStateException("Update was not successfull"));
			}
		}
		
		return updateResponse;
	}

	
}
