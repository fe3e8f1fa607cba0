/*
 * Lists the configured bridges, runs a manual search that reports through a callback, and replaces
 * one bridge with another.
 */
package com.zennotec.cp.app.philipshue;

public interface PhilipsHueBridgeApp {
	public PhilipsHueBridge[] getConfiguredBridges();
	public void performManualBridgeSearch(SearchResultHandler searchResultHandler) throws Exception;
	public void overwriteBridge(PhilipsHueBridge oldBridge, PhilipsHueBridge newBridge);

}
