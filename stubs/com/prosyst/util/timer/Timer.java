package com.prosyst.util.timer;

/**
 * Stand-in for the ProSyst timer service.
 */
public interface Timer {

	/**
	 * Notifies the listener with the event every timeout milliseconds, until removeListener.
	 */
	public void addNotifyListener(TimerListener listener, int priority, int timerType, long timeout, int event);

	public void removeListener(TimerListener listener, int event);
}
