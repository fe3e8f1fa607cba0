/*
 * Callback that receives the bridges found by a manual bridge search.
 */
package com.zennotec.cp.app.philipshue;

public interface SearchResultHandler {
	public void searchResult(PhilipsHueBridge[] foundBridges);
}
