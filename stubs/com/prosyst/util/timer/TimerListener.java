package com.prosyst.util.timer;

/**
 * Stand-in for the ProSyst timer service: notified when a timer of the listener runs out.
 */
public interface TimerListener {

	public void timer(int event);
}
