package com.zennotec.cp.impl.app.philipshue;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.app.philipshue.PhilipsHueLightBulb;
import com.zennotec.cp.impl.app.philipshue.data.Bridge;
import com.zennotec.cp.impl.app.philipshue.data.LightBulb;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Manage the given hue hub configuration. 
 * It has to make sure that the hub and bulb are independent from the configuration data source.
 */
public class ConfigurationHandler {
	
	/**
	 * Static, so shared by every service; it is also the lock for reads and for the rebuild in
	 * initConfiguration.
	 */
	private static List bridges = new LinkedList();

	/**
	 * The flags are not guarded by the bridges lock and are written after the bridge list is
	 * rebuilt.
	 */
	private static boolean overwriteEffect;
	private static boolean overwriteAlert;
	private static boolean overwriteOn;
	private static boolean overwriteOff;
		
	public static void initConfiguration(ConfigNode configNode, ApplicationLocalizer localizer)
	{
		synchronized (bridges) {
			bridges.clear(); // configuration can be reused, allow update

			// parse bridge configuration
			for (int bridgeCount = 0; bridgeCount < 10; bridgeCount++) {
				// Bridges are read as BRIDGE1 to BRIDGE10; the first missing number ends the scan,
				// so a gap hides all later ones.
				ConfigNode bridgeNode = configNode.getChild("BRIDGE" + (bridgeCount + 1));
				if (bridgeNode == null) {
					break;
				}
				LinkedList localLB = new LinkedList();

				// parse lightbulb configuration
				ConfigNode lightNode;
				// Every child of a bridge node is taken as a bulb whatever its name; ID and NAME
				// may be null.
				for (int lightbulbCount = 0; lightbulbCount < bridgeNode.getChildrenCount(); lightbulbCount++) {
					lightNode = bridgeNode.getChildAt(lightbulbCount);
					//TODO: use interface for data store
					LightBulb lb = new LightBulb(
							(String)lightNode.getProperty("ID"),
							(String)lightNode.getProperty("NAME"));
					if (Logger.isDebugOn())
						Logger.debug("light bulb created: " + lb.toString());
					localLB.add(lb);
				}

				// parse bridge configuration
				String name = (String)bridgeNode.getProperty("NAME");
				// An unnamed bridge gets a localized default numbered from 1, e.g. loop index 0
				// gives 1.
				if (name == null) {
					name = localizer.getLocalizedProperty("Default.Bridge",
							new Integer[]{new Integer(bridgeCount + 1)});
				}
				// The bridge id is the node name; POLL_CYCLE is clamped to 0..300 and defaults to
				// 30.
				Bridge b = new Bridge(
						"BRIDGE" + (bridgeCount + 1),
							name,
							(String)bridgeNode.getProperty("ADDRESS"),
							(String)bridgeNode.getProperty("USER_NAME"),
							readInt(bridgeNode, "POLL_CYCLE", 0, 300, 30),
							(LightBulb[]) localLB.toArray(new LightBulb[localLB.size()])
							);
				if (Logger.isDebugOn())
					Logger.debug("bridge created: " + b);
				bridges.add(b);
			}
		}
		
		// These are set outside the lock, so a concurrent reader can see the new bridges together
		// with the old flags.
		overwriteEffect = readBoolean(configNode, "OVERWRITE_EFFECT", false);
		overwriteAlert = readBoolean(configNode, "OVERWRITE_ALERT", false);
		overwriteOn = readBoolean(configNode, "OVERWRITE_ON", true);
		overwriteOff = readBoolean(configNode, "OVERWRITE_OFF", false);
	}

	private static boolean readBoolean(ConfigNode config, String key, boolean defaultValue) {
		Object property = config.getProperty(key);
		// Only a real Boolean counts; a String such as "true" yields the default.
		if (property instanceof Boolean)
			return (Boolean)property;
		return defaultValue;
	}

	private static int readInt(ConfigNode config, String key, int minValue, int maxValue, int defaultValue) {
		Object property = config.getProperty(key);
		if (property instanceof Number) {
			// Fractions are truncated before clamping, e.g. 450.7 becomes 450 and then 300.
			int value = ((Number) property).intValue();
			if (value < minValue)
				value = minValue;
			else if (value > maxValue)
				value = maxValue;
			return value;
		}
		return defaultValue;
	}
	
	/**
	 * @return Always returns a copy, i.e. changes do not influence further usages of this method
	 */
	public static Bridge[] getConfiguredBridges()
	{
		synchronized (bridges) {
			// The array is new on each call, but the Bridge objects in it are shared.
			return (Bridge[]) bridges.toArray(new Bridge[0]);
		}
	}

	/**
	 * @return the bridge at the index, or null when no bridge is configured there
	 */
	public static Bridge getBridge(int bridgeIndex)
	{
		synchronized (bridges) {
			// A negative index is not checked and makes the list throw.
			return bridgeIndex < bridges.size() ? (Bridge) bridges.get(bridgeIndex) : null;
		}
	}

	/**
	 * @return the bulb at the indexes, or null when no bulb is configured there
	 */
	public static PhilipsHueLightBulb getLightBulb(int bridgeIndex, int lightIndex)
	{
		synchronized (bridges) {
			// Taking the same monitor again inside getBridge is allowed because Java locks are
			// reentrant.
			PhilipsHueBridge bridge = getBridge(bridgeIndex);
			if (bridge == null) {
				return null;
			}
			PhilipsHueLightBulb[] lightBulbs = bridge.getAssociatedLightBulbs();
			// A negative lightIndex throws ArrayIndexOutOfBoundsException.
			return lightIndex < lightBulbs.length ? lightBulbs[lightIndex] : null;
		}
	}

	public static boolean isOverwriteEffect() {
		return overwriteEffect;
	}

	public static boolean isOverwriteAlert() {
		return overwriteAlert;
	}

	public static boolean isOverwriteOn() {
		return overwriteOn;
	}

	public static boolean isOverwriteOff() {
		return overwriteOff;
	}

}
