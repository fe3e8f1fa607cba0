package com.zennotec.cp.app.appmodel;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Stand-in for the gateway's application model: the bundle activator of an application
 * factory. It tracks the services named by getServicesFilter() with the factory as customizer
 * and registers the factory as an ApplicationFactory service.
 */
public abstract class AbstractApplicationFactory implements BundleActivator, ServiceTrackerCustomizer, ApplicationFactory {

	protected BundleContext bc;

	private ServiceTracker tracker;
	private ServiceRegistration registration;

	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		tracker = new ServiceTracker(bc, bc.createFilter(getServicesFilter()), this);
		tracker.open();
		registration = bc.registerService(ApplicationFactory.class.getName(), this, null);
	}

	public void stop(BundleContext bc) throws Exception {
		tracker.close();
		registration.unregister();
	}

	/**
	 * @return the filter of the services this factory tracks
	 */
	public abstract String getServicesFilter();
}
