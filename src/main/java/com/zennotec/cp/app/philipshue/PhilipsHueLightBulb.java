/*
 * Read-only view of a light bulb: its name, id and owning bridge.
 */
package com.zennotec.cp.app.philipshue;

public interface PhilipsHueLightBulb {
	public String getName();
	public String getId();
	public PhilipsHueBridge getAssociatedBridge();
}
