package com.prosyst.util.ref;

import com.prosyst.util.hash.HashIntObjNS;

import java.util.Arrays;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for the ProSyst managed log. The levels switched on are named, separated by commas,
 * in the system property named by the pid, e.g. -Dbje.cp.app.philipshue.debug=DEFAULT_LEVEL.
 * Messages are printed to the console.
 */
public class ManagedLog {

	private HashIntObjNS levels;
	private String pid;

	public ManagedLog(BundleContext bc, HashIntObjNS levels, String pid, Object properties) {
		this.levels = levels;
		this.pid = pid;
	}

	/**
	 * @return whether the level of that number is switched on
	 */
	public boolean getLevel(int level) {
		String on = System.getProperty(pid, "");
		return Arrays.asList(on.split(",")).contains(levels.get(level));
	}

	public void logDebug(String header, int level, String message, Throwable t) {
		if (getLevel(level)) {
			print(header, message, t);
		}
	}

	public void logWarning(String header, int level, String message, Throwable t) {
		print(header, message, t);
	}

	public void logError(String header, int level, String message, Throwable t) {
		print(header, message, t);
	}

	private void print(String header, String message, Throwable t) {
		System.out.println("[" + header + "] " + message);
		if (t != null) {
			t.printStackTrace();
		}
	}

	public void close() {
	}
}
