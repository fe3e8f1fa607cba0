/*
 * Read-only view of a bridge: its name, IP address and attached light bulbs.
 */
package com.zennotec.cp.app.philipshue;

public interface PhilipsHueBridge {
	public String getName();
	public String getIPAddress();
	public PhilipsHueLightBulb[] getAssociatedLightBulbs();
}
