package com.prosyst.util.threadpool;

/**
 * Stand-in for the ProSyst thread pool service.
 */
public interface ThreadPoolManager {

	public void execute(Runnable job, String name);
}
