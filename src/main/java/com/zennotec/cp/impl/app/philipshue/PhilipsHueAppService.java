/*
 * Connects datapoint requests to Philips Hue bulbs in both directions. handleRequest queues each
 * request, and handleRequestSync decodes its flat id into a bridge, a bulb and a slot, then
 * applies the value to the configured LightBulb. Bulb state changes come back through the
 * LightStateChangedCallback methods, which encode the bulb's position into the same id space and
 * send the value out. Loading the configuration or overwriting a bridge rebuilds the bridge list
 * and restarts the per-bridge poll timers. Each timer event carries a bridge index and starts an
 * asynchronous full update of that bridge.
 */
package com.zennotec.cp.impl.app.philipshue;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.app.philipshue.PhilipsHueBridgeApp;
import com.zennotec.cp.app.philipshue.PhilipsHueLightBulb;
import com.zennotec.cp.app.philipshue.SearchResultHandler;
import com.zennotec.cp.impl.app.philipshue.data.Bridge;
import com.zennotec.cp.impl.app.philipshue.data.BridgeBase;
import com.zennotec.cp.impl.app.philipshue.data.LightBulb;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.utils.DPTaskRunner;
import com.prosyst.util.threadpool.ThreadPoolManager;
import com.prosyst.util.timer.Timer;
import com.prosyst.util.timer.TimerListener;

public class PhilipsHueAppService extends ApplicationService implements PhilipsHueBridgeApp, LightStateChangedCallback, TimerListener, DPTaskRunner.DPTaskCallback {

	private static final int MAX_BRIDGES = 10;
	private static final int DP_COUNT_PER_BULB = 20;
	private static final int BULBS_COUNT_PER_BRIDGE = 50;
	/**
	 * Datapoint id layout: each bulb owns 20 consecutive ids and each bridge owns 50 bulbs, so one
	 * bridge spans 1000 ids and bridge b, bulb n, slot s is id b*1000 + n*20 + s.
	 */
	private static final int DP_PER_BRIDGE = DP_COUNT_PER_BULB * BULBS_COUNT_PER_BRIDGE;

	/**
	 * Slot offsets within a bulb's block. handleRequestSync accepts slots 0 to 10. DP_SET_ENABLE
	 * is only sent outward for the reachable state, so an incoming request on that slot is logged
	 * as invalid.
	 */
	private static final int DP_SWITCH_ON_OFF			= 0;
	private static final int DP_SET_COLOR				= 1;
	private static final int DP_SET_RED					= 2;
	private static final int DP_SET_GREEN				= 3;
	private static final int DP_SET_BLUE				= 4;
	private static final int DP_SET_BRIGHTNESS			= 5;
	private static final int DP_SET_COLOR_TEMPERATURE	= 6;
	private static final int DP_SET_EFFECT				= 7;
	private static final int DP_SET_EFFECT_STRING		= 8;
	private static final int DP_SET_ALERT				= 9;
	private static final int DP_SET_ALERT_STRING		= 10;

	private static final int DP_SET_ENABLE				= 11;
	/**
	 * Numeric codes for the effect and alert slots, which getEffect and getAlert turn into the
	 * strings sent to the bulb.
	 */
	private static final int EFFECT_NONE				= 0;
	private static final int EFFECT_COLORLOOP			= 1;
	private static final int ALERT_NONE					= 0;
	private static final int ALERT_SELECT				= 1;
	private static final int ALERT_LSELECT				= 2;
	private DPTaskRunner dpTaskRunner = new DPTaskRunner(this, 1000, "Philips Hue Task Runner");

	public PhilipsHueAppService(ApplicationFactory factory) {
		super(Activator.APP_TYPE, -1, factory);
	}

	@Override
	public void stopApp() {
		super.stopApp();
		cancelAllTimers();
	}

	/**
	 * Does not apply the request itself; it queues the id and value on the task runner and returns
	 * at once.
	 */
	public void handleRequest(int id, Object value) {
		dpTaskRunner.addDPTask(id, value);
	}

	/**
	 * Applies one datapoint request on the caller's thread. A missing bulb, a wrong value type or
	 * an unknown slot is only logged. An unknown effect or alert code makes getEffect or getAlert
	 * throw IllegalArgumentException out of this method.
	 */
	public void handleRequestSync(int id, Object value) {
		// Decoding example: id 2047 gives bridge 2047/1000 = 2, bulb 47/20 = 2 and slot 47%20 = 7,
		// the numeric effect slot.
		final int bridgeNumber = id / DP_PER_BRIDGE;
		final int bulbNumber = (id % DP_PER_BRIDGE) / DP_COUNT_PER_BULB;
		final int dp = (id % DP_PER_BRIDGE) % DP_COUNT_PER_BULB;
		if (Logger.isDebugOn()) {
			Logger.debug("Bulb number " + bulbNumber + " dp: " + dp);
		}
		// A bridge or bulb that is not configured, like an empty slot in the bulb array, only logs
		// an error.
		final LightBulb bulb = (LightBulb) ConfigurationHandler.getLightBulb(bridgeNumber, bulbNumber);
		if (bulb == null) {
			Logger.error("Light bulb " + bulbNumber + " for bridge " + bridgeNumber + " could not be found");
		} else {
			switch (dp) {
				case (DP_SWITCH_ON_OFF) : {
					if (Logger.isDebugOn()) {
						Logger.debug("Switch lamp on: " + value);
					}
					// Only the Boolean.TRUE instance switches the bulb on; any other value,
					// including null, switches it off.
					bulb.switchOn(value == Boolean.TRUE, this);
				} break;
				case (DP_SET_COLOR) : {
					if (Logger.isDebugOn()) {
						Logger.debug("Set bulb color...");
					}
					if (value instanceof DPColor) {
						DPColor c = (DPColor) value;
						bulb.setColor(ColorUtils.rgb(c.getRed(), c.getGreen(), c.getBlue()), this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				case (DP_SET_RED) : {
					if (Logger.isDebugOn()) {
						Logger.debug("Set bulb red color...");
					}
					if (value instanceof Number) {
						bulb.setColorComponent(((Number) value).intValue(), -1, -1, this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				case (DP_SET_GREEN) : {
					if (Logger.isDebugOn()) {
						Logger.debug("Set bulb green color...");
					}
					if (value instanceof Number) {
						bulb.setColorComponent(-1, ((Number) value).intValue(), -1, this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				case (DP_SET_BLUE) : {
					if (Logger.isDebugOn()) {
						Logger.debug("Set bulb blue color...");
					}
					if (value instanceof Number) {
						bulb.setColorComponent(-1, -1, ((Number) value).intValue(), this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				case (DP_SET_BRIGHTNESS) : {
					if (Logger.isDebugOn()) {
						Logger.debug("set brightness: " + value);
					}
					if (value instanceof Number) {
						bulb.setBrightness(((Number) value).intValue(), this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				case (DP_SET_COLOR_TEMPERATURE) : {
					if (Logger.isDebugOn()) {
						Logger.debug("set color temperature: " + value);
					}
					if (value instanceof Number) {
						int dpValue = ((Number) value).intValue();
						bulb.setColorTemperature(mapToCT(dpValue), this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				case (DP_SET_EFFECT) : {
					if (Logger.isDebugOn()) {
						Logger.debug("set effect: " + value);
					}
					if (value instanceof Number) {
						// getEffect accepts only the codes 0 and 1, and getAlert accepts only 0, 1
						// and 2; any other code throws, and the exception is not caught here.
						bulb.setEffect(getEffect(((Number) value).intValue()), this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				// The string variants pass the text straight to the bulb without checking it
				// against the known names.
				case (DP_SET_EFFECT_STRING) : {
					if (Logger.isDebugOn()) {
						Logger.debug("set effect: " + value);
					}
					if (value instanceof String) {
						bulb.setEffect((String)value, this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				case (DP_SET_ALERT) : {
					if (Logger.isDebugOn()) {
						Logger.debug("set alert: " + value);
					}
					if (value instanceof Number) {
						bulb.setAlert(getAlert(((Number) value).intValue()), this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				case (DP_SET_ALERT_STRING) : {
					if (Logger.isDebugOn()) {
						Logger.debug("set alert: " + value);
					}
					if (value instanceof String) {
						bulb.setAlert((String)value, this);
					} else {
						Logger.error("DP value is not correct: " + value, new IllegalArgumentException());
					}
				} break;
				default : {
					Logger.error("Datapoint id is invalid: " + dp, new IllegalArgumentException());
				}
			}
		}
	}

	/**
	 * Maps a 0-255 datapoint value onto 500 down to 153, so a higher value gives a lower number: 0
	 * gives 500, 255 gives 153, and 128 gives round(500 - 347*0.502) = 326. Inputs outside 0-255
	 * are clamped, so 300 first gives 92 and then 153.
	 */
	public static int mapToCT(int value) {
		int result = Math.round(500 - ((500 - 153) * (value / 255.0f)));
		if (result > 500) {
			result = 500;
		} else if (result < 153) {
			result = 153;
		}
		return result;
	}

	/**
	 * Reverses mapToCT: 153 gives 255 and 500 gives 0. The division is integer division, so the
	 * quotient is truncated before Math.round sees it; 326 gives 255 - 44115/347 = 255 - 127 =
	 * 128, matching the mapToCT example.
	 */
	public static int mapFromCT(int value) {
		int result = Math.round(255 - (255 * (value - 153) / (500 - 153)));
		if (result < 0) {
			result = 0;
		} else if (result > 255) {
			result = 255;
		}
		return result;
	}

	private static String getEffect(int effectId) {
		switch (effectId) {
			case EFFECT_NONE : return "none";
			case EFFECT_COLORLOOP : return "colorloop";
			default : throw new IllegalArgumentException();
		}
	}

	private static String getAlert(int alertId) {
		switch (alertId) {
			case ALERT_NONE	: return "none";
			case ALERT_SELECT	: return "select";
			case ALERT_LSELECT : return "lselect";
			default : throw new IllegalArgumentException();
		}
	}

	/**
	 * Each state callback finds the bulb's block with getLightDPOffset, adds a slot and sends the
	 * value out. If the bulb or its bridge is not in the current configuration, getLightDPOffset
	 * throws IllegalStateException, and that exception reaches the caller.
	 */
	public void handleLampOnStateChanged(LightBulb light, boolean on) {
		if (Logger.isDebugOn()) {
			Logger.debug("lamp on state changed (" + on + "), update knx network");
		}
		int lightDPOffset = getLightDPOffset(light);
		sendRequest(lightDPOffset + DP_SWITCH_ON_OFF, on ? Boolean.TRUE : Boolean.FALSE);
	}

	public void handleLampColorChanged(LightBulb light, int color) {
		if (Logger.isDebugOn()) {
			float[] hsb = ColorUtils.getHSB(color);
			Logger.debug("lamp color changed (h:" + hsb[0] + ", s:" + hsb[1] + ", b:" + hsb[2] + "), update knx network");
		}
		int lightDPOffset = getLightDPOffset(light);
		sendRequest(lightDPOffset + DP_SET_COLOR, getDPColor(color));
	}

	public void handleLampColorTemperatureChanged(LightBulb light, int ct) {
		if (Logger.isDebugOn()) {
			Logger.debug("lamp color temperature changed (" + ct + "), update knx network");
		}
		int lightDPOffset = getLightDPOffset(light);
		// The bulb's colour temperature goes back onto the 0-255 datapoint scale.
		sendRequest(lightDPOffset + DP_SET_COLOR_TEMPERATURE, new Integer(mapFromCT(ct)));
	}

	public void handleLampBrightnessChanged(LightBulb light, int bri) {
		if (Logger.isDebugOn()) {
			Logger.debug("lamp brightness changed (" + bri + "), update knx network");
		}
		int lightDPOffset = getLightDPOffset(light);
		sendRequest(lightDPOffset + DP_SET_BRIGHTNESS, new Integer(bri));
	}

	public void handleLampReachableStateChanged(LightBulb light, boolean reachable) {
		if (Logger.isDebugOn()) {
			Logger.debug("lamp reachable state changed (" + reachable + "), update knx network");
		}
		int lightDPOffset = getLightDPOffset(light);
		sendRequest(lightDPOffset + DP_SET_ENABLE, reachable ? Boolean.TRUE : Boolean.FALSE);
	}

	private static DPColor getDPColor(int color) {
		return new DPColor(ColorUtils.red(color), ColorUtils.green(color), ColorUtils.blue(color));
	}

	/**
	 * Matches the bridge by IP address within the configured list, taking the first match and
	 * skipping bridges without an address. It then finds the bulb by id within that bridge's bulb
	 * array, skipping null slots. Example: bridge index 1 and bulb index 3 give 1*1000 + 3*20 =
	 * 1060, which handleRequestSync decodes back to bridge 1, bulb 3.
	 */
	private int getLightDPOffset(LightBulb light) {
		PhilipsHueBridge[] configuredBridges = getConfiguredBridges();
		PhilipsHueBridge associatedBridge = light.getAssociatedBridge();
		PhilipsHueLightBulb[] associatedLightBulbs = associatedBridge.getAssociatedLightBulbs();
		int bridgeIndex = -1;
		for (int i = 0; i < configuredBridges.length; i++) {
			if (configuredBridges[i].getIPAddress() != null && configuredBridges[i].getIPAddress().equals(associatedBridge.getIPAddress())) {
				bridgeIndex = i;
				break;
			}
		}
		if (bridgeIndex == -1) {
			throw new IllegalStateException("Bridge was not found!");
		} else {
			int lightIndex = -1;
			for (int i = 0; i < associatedLightBulbs.length; i++) {
				if (associatedLightBulbs[i] != null && associatedLightBulbs[i].getId().equals(light.getId())) {
					lightIndex = i;
					break;
				}
			}
			if (lightIndex == -1) {
				throw new IllegalStateException("Light was not found!");
			} else {
				int dpOffset = bridgeIndex * DP_PER_BRIDGE + lightIndex * DP_COUNT_PER_BULB;
				if (Logger.isDebugOn()) {
					Logger.debug("light dp offset: " + dpOffset);
				}
				return dpOffset;
			}
		}
	}

	public StateNode getState() {
		return null;
	}

	@Override
	protected void configurationInitted() {
		// Timers are removed before the superclass runs, and readBridges removes them again before
		// rebuilding.
		cancelAllTimers();
		super.configurationInitted();
		readBridges();
	}

	/**
	 * Reloads the bridges from the root config node. For each bridge with a positive poll timeout,
	 * it starts one immediate asynchronous update and registers a periodic timer whose event id is
	 * that bridge's index. Bridges with a timeout of zero or less are neither updated here nor
	 * polled.
	 */
	private void readBridges() {
		cancelAllTimers();
		ConfigurationHandler.initConfiguration(root, getLocalizer());
		Bridge[] configuredBridges = ConfigurationHandler.getConfiguredBridges();
		for (int i = 0; i < configuredBridges.length; i++) {
			Bridge bridge = configuredBridges[i];
			int pollTimeout = bridge.getPollTimeout();
			if (pollTimeout > 0) {
				updateBridgeFullState(i);
				addTimer(i, pollTimeout);
			}
		}
	}

	/**
	 * Looks the bridge up by index when called, so a timer that fires after a reload uses
	 * whichever bridge now sits at that index. A missing bridge is ignored. The update runs off
	 * the calling thread, with this service passed in as the callback.
	 */
	private void updateBridgeFullState(final int bridgeIndex) {
		final Bridge bridge = ConfigurationHandler.getBridge(bridgeIndex);
		if (Logger.isDebugOn()) {
			Logger.debug("timer update for bridge: " + bridgeIndex);
		}
		if (bridge != null) {
			asyncExec(new Runnable() {
				public void run() {
					bridge.update(PhilipsHueAppService.this);
				}
			}, "periodical update bridge");
		}
	}

	/**
	 * The poll timeout is taken as seconds and converted to milliseconds, so 30 becomes 30000. If
	 * the factory has no timer, no polling is set up.
	 */
	private void addTimer(final int bridgeIndex, final int pollTimeout) {
		Timer timer = ((Activator) factory).getTimer();
		if (timer != null) {
			if (Logger.isDebugOn()) {
				Logger.debug("add update timer for bridge " + bridgeIndex + ", timeout: " + pollTimeout + "s");
			}
			// periodic notification, the bridge index is passed back as the timer event
			timer.addNotifyListener(this, 5, 1, pollTimeout * 1000, bridgeIndex);
		}
	}

	/**
	 * Removes the registrations for event ids 0 to MAX_BRIDGES - 1, one per possible bridge index.
	 */
	private void cancelAllTimers() {
		Timer timer = ((Activator) factory).getTimer();
		if (timer != null) {
			for (int i = 0; i < MAX_BRIDGES; i++) {
				if (Logger.isDebugOn()) {
					Logger.debug("remove update timer for bridge " + i);
				}
				timer.removeListener(this, i);
			}
		}
	}

	public PhilipsHueBridge[] getConfiguredBridges() {
		return ConfigurationHandler.getConfiguredBridges();
	}

	public void performManualBridgeSearch(SearchResultHandler resultHandler) throws Exception {
		if (Logger.isDebugOn()) {
			Logger.debug("Manual search...");
		}
		// A null search result becomes an empty array, so the handler always receives an array;
		// exceptions from the search reach the caller.
		PhilipsHueBridge[] bridges = PhilipsHueAdmin.getAllBridges();
		resultHandler.searchResult(bridges != null ? bridges : new PhilipsHueBridge[0]);
	}

	/**
	 * Points oldBridge's stored config node at newBridge: it replaces the address, copies the
	 * username onto newBridge and updates the bulb child nodes, then saves and reloads, which
	 * restarts all poll timers. oldBridge must be a Bridge and both bridges must be BridgeBase, or
	 * the casts throw.
	 */
	public void overwriteBridge(PhilipsHueBridge oldBridge, PhilipsHueBridge newBridge) {
		ConfigNode root = getConfig();
		ConfigNode bridgeNode = root.getChild(((Bridge) oldBridge).getConfigNodeName());
		if (bridgeNode != null) {
			bridgeNode.setProperty("ADDRESS", newBridge.getIPAddress());
			updateUsername((BridgeBase) oldBridge, (BridgeBase) newBridge);
			final PhilipsHueLightBulb[] newBulbs = newBridge.getAssociatedLightBulbs();
			if (newBulbs != null) {
				// When the IDs match, only names are refreshed, matched by ID, so each node keeps
				// its position and therefore its datapoint block.
				if (areAllIdsIdentical(bridgeNode, newBulbs)) {
					for (int i = 0; i < bridgeNode.getChildrenCount(); i++) {
						ConfigNode child = bridgeNode.getChildAt(i);
						String id = (String) child.getProperty("ID");
						for (int j = 0; j < newBulbs.length; j++) {
							if (id.equals(newBulbs[j].getId())) {
								child.setProperty("NAME", newBulbs[j].getName());
								break;
							}
						}
					}
				} else {
					// Otherwise nodes are overwritten by position up to the shorter list; extra
					// nodes keep their old values and extra new bulbs are not added.
					for (int i = 0; i < bridgeNode.getChildrenCount() && i < newBulbs.length; i++) {
						ConfigNode child = bridgeNode.getChildAt(i);
						child.setProperty("NAME", newBulbs[i].getName());
						child.setProperty("ID", newBulbs[i].getId());
					}
				}
				if (Logger.isDebugOn()) {
					Logger.debug("light bulbs nodes updated");
				}
			}
			saveConfigNode(null, root);
			readBridges();
		} else {
			Logger.error("bridge " + oldBridge + " was not found in config");
		}
	}

	/**
	 * True only when the counts are equal and every stored ID occurs among the new bulbs. Repeated
	 * IDs are not counted, so stored a, a against new a, b still counts as identical.
	 */
	private boolean areAllIdsIdentical(ConfigNode bridgeNode, final PhilipsHueLightBulb[] newBulbs) {
		if (bridgeNode.getChildrenCount() != newBulbs.length) {
			return false;
		}
		for (int i = 0; i < bridgeNode.getChildrenCount(); i++) {
			ConfigNode child = bridgeNode.getChildAt(i);
			String id = (String) child.getProperty("ID");
			boolean found = false;
			for (int j = 0; j < newBulbs.length; j++) {
				if (id.equals(newBulbs[j].getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private void updateUsername(BridgeBase oldBridge, BridgeBase newBridge) {
		newBridge.setUsername(oldBridge.getUsername());
	}

	/**
	 * The event is the bridge index that addTimer registered.
	 */
	public void timer(int event) {
		updateBridgeFullState(event);
	}

	/**
	 * Uses the factory's thread pool when there is one, otherwise starts a new thread for each
	 * call.
	 */
	private void asyncExec(Runnable toRun, String name) {
		ThreadPoolManager threadPool = ((Activator) factory).getThreadPool();
		if (threadPool != null) {
			threadPool.execute(toRun, name);
		} else {
			new Thread(toRun, name).start();
		}
	}
}
