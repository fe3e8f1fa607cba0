package com.prosyst.util.threadpool;

/**
 * Stand-in for the ProSyst thread pool service: the implementation the gateway example
 * registers, running each job on a named thread of its own.
 */
public class ThreadPoolManagerImpl implements ThreadPoolManager {

	public void execute(Runnable job, String name) {
		new Thread(job, name).start();
	}
}
