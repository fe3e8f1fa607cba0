package com.prosyst.util.timer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Stand-in for the ProSyst timer service: the implementation the gateway example registers.
 */
public class TimerImpl implements Timer {

	private java.util.Timer timer = new java.util.Timer("timer service", true);
	private Map tasks = new HashMap();

	public synchronized void addNotifyListener(final TimerListener listener, int priority, int timerType, long timeout, final int event) {
		removeListener(listener, event);
		TimerTask task = new TimerTask() {
			public void run() {
				listener.timer(event);
			}
		};
		tasks.put(List.of(listener, new Integer(event)), task);
		timer.schedule(task, timeout, timeout);
	}

	public synchronized void removeListener(TimerListener listener, int event) {
		TimerTask task = (TimerTask) tasks.remove(List.of(listener, new Integer(event)));
		if (task != null) {
			task.cancel();
		}
	}
}
