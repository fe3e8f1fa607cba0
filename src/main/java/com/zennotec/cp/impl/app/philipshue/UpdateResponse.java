package com.zennotec.cp.impl.app.philipshue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Instances of the class retrieve information about the update validity of the light.
 * It specify which properties of the light are updated and their new values. Additionally,
 * information about the failed updates are provided
 */
public class UpdateResponse {

	private static final String ON = "on";
	private static final String XY = "xy";
	private static final String CT = "ct";
	private static final String HUE = "hue";
	private static final String SAT = "sat";
	private static final String BRI = "bri";
	private static final String EFFECT = "effect";
	private static final String ALERT = "alert";

	/**
	 * Contains Strings - keys, Objects - values
	 */
	private Map successes = new HashMap(8, 1.0f);
	/**
	 * Names of the properties that the bridge reported as failed.
	 */
	private List failures = new LinkedList();

	UpdateResponse() {
	}

	void addSuccess(String property, Object value) {
		successes.put(property, value);
	}

	void addFailure(String property) {
		failures.add(property);
	}

	/**
	 * A missing or non-Boolean "on" value counts as on.
	 */
	public boolean isOnAfterUpdate() {
		Object isOnValue = getUpdatedValue(ON);
		return isOnValue instanceof Boolean ? ((Boolean) isOnValue).booleanValue() : true;
	}

	public boolean wasOnUpdateSuccessfull() {
		return wasUpdateSuccessfull(ON);
	}

	/**
	 * Counts as successful only if no colour-related property, brightness included, is listed as
	 * failed.
	 */
	public boolean wasColorUpdateSuccessfull() {
		return wasUpdateSuccessfull(XY) && wasUpdateSuccessfull(CT) && wasUpdateSuccessfull(HUE) && wasUpdateSuccessfull(SAT) && wasUpdateSuccessfull(BRI);
	}

	public boolean wasBrightnessUpdateSuccessfull() {
		return wasUpdateSuccessfull(BRI);
	}

	public boolean wasEffectUpdateSuccessfull() {
		return wasUpdateSuccessfull(EFFECT);
	}

	public boolean wasAlertUpdateSuccessfull() {
		return wasUpdateSuccessfull(ALERT);
	}

	private Object getUpdatedValue(String property) {
		return successes.get(property);
	}

	/**
	 * Success means only that the property is absent from the failures, so a property that was
	 * never sent counts as successful.
	 */
	private boolean wasUpdateSuccessfull(String property) {
		return !failures.contains(property);
	}
}
