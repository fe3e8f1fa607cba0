/*
 * Declares one handler per tracked bulb attribute: on state, color, color temperature, brightness
 * and reachability. Each handler receives the affected LightBulb and its new value.
 */
package com.zennotec.cp.impl.app.philipshue;

import com.zennotec.cp.impl.app.philipshue.data.LightBulb;

public interface LightStateChangedCallback {

	public void handleLampOnStateChanged(LightBulb lightBulb, boolean isLampOn);

	public void handleLampColorChanged(LightBulb lightBulb, int color);
	
	public void handleLampColorTemperatureChanged(LightBulb lightBulb, int colorTemperature);

	public void handleLampBrightnessChanged(LightBulb lightBulb, int brightness);

	public void handleLampReachableStateChanged(LightBulb lightBulb, boolean isLampReachable);
}
