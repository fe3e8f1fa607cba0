/*
 * Routes log messages through a static ManagedLog that the constructor builds from an OSGi
 * BundleContext. While no log exists, before construction or after close, messages are printed to
 * standard output instead. Because the log is static, a new Logger replaces the log every static
 * method uses, and close on any instance clears it for all callers.
 */
package com.zennotec.cp.impl.app.philipshue;

import com.prosyst.util.hash.HashIntObjNS;
import com.prosyst.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
	
	public static final String HEADER = "PhilipsHue";
	public static final String LOG_PID = "bje.cp.app.philipshue.debug";
	
	// Level used for all log messages of this bundle
    public static final int DEFAULT_LEVEL = 2;
	
	/**
	 * Maps level numbers to names for ManagedLog. Level 2 is the one every message is written at.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);

	private static ManagedLog log;
	
    public Logger(BundleContext bc) {
    	mapping.put(0, "DEBUG");
    	mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
    
    /**
     * Returns false while no log exists, so debug text built behind this check is skipped instead
     * of going to standard output.
     */
    public static boolean isDebugOn() {
    	if (log != null) {
    		return log.getLevel(DEFAULT_LEVEL);
    	}
    	
    	return false;
    }
    
    public static void debug(String msg) {
		if (log != null) {
			log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
		} else {
    		System.out.println("[" + HEADER + "]" + msg);
    	}
    }
    
    public static void warning(String msg, Exception e) {
		if (log != null) {
			log.logWarning(HEADER, DEFAULT_LEVEL, msg, e);
		} else {
    		System.out.println("[" + HEADER + "]" + msg);
    		if (e != null) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public static void error(String msg) {
		if (log != null) {
			log.logError(HEADER, DEFAULT_LEVEL, msg, null);
		} else {
    		System.out.println("[" + HEADER + "]" + msg);
    	}
    }
    
    public static void error(String msg, Throwable t) {
		if (log != null) {
			log.logError(HEADER, DEFAULT_LEVEL, msg, t);
		} else {
    		System.out.println("[" + HEADER + "]" + msg);
    		if (t != null) {
    			t.printStackTrace();
    		}
    	}
    }
    
    public void close() {
    	if (log != null) {
    		log.close();
    	}
    	
    	log = null;
    	mapping = null;
    }
}
