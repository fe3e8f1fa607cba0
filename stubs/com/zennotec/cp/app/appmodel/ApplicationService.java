package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;

/**
 * Stand-in for the gateway's application model: an application service joined to the bus.
 * Telegrams from the bus come in through handleRequest; sendRequest is the bus itself and
 * prints one line a telegram.
 */
public abstract class ApplicationService extends DefaultCPConfigurable {

	protected ApplicationFactory factory;

	private String type;
	private int id;

	public ApplicationService(String type, int id, ApplicationFactory factory) {
		this.type = type;
		this.id = id;
		this.factory = factory;
	}

	/**
	 * Called by the gateway when the application is stopped.
	 */
	public void stopApp() {
		System.out.println("application " + type + " (" + id + ") stopped");
	}

	public abstract void handleRequest(int id, Object value);

	public abstract StateNode getState();

	public ApplicationLocalizer getLocalizer() {
		return new ApplicationLocalizer(getClass().getClassLoader());
	}

	/**
	 * Sends a telegram to the bus.
	 */
	public void sendRequest(int id, Object value) {
		System.out.println("bus <- " + id + " = " + value);
	}
}
