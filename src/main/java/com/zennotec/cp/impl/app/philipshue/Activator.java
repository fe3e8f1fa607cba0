/*
 * Registers the Philips hue application type with the application framework and holds the timer
 * and thread pool services it tracks. getServicesFilter names those two services. addingService
 * and removedService store and clear the matching field, so getTimer and getThreadPool return null
 * while a service is absent. Each application service created gets this factory, through which it
 * can reach both. The Logger exists only between start and stop.
 */
package com.zennotec.cp.impl.app.philipshue;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.prosyst.util.threadpool.ThreadPoolManager;
import com.prosyst.util.timer.Timer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Application factory for Philips hue applications.
 */
public class Activator extends AbstractApplicationFactory {
	
	/**
	 * The only type reported by getApplicationTypes.
	 */
	public static final String APP_TYPE = "CP-PHILIPSH";
	
	/**
	 * Set in start and cleared in stop, so it is null outside that span.
	 */
	private Logger log = null;
	
	private Timer timer;
	private ThreadPoolManager threadPool;
	
	public void start(BundleContext bc) throws Exception {
		super.start(bc);
		log = new Logger(bc);	
	}
		
	public void stop(BundleContext bc) throws Exception
	{
		super.stop(bc);
		// Guards against stop running without a prior start, or running twice.
		if (log != null) {
			log.close();
			log = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#getApplicationTypes()
	 */
	public String[] getApplicationTypes() {
		return new String[] { APP_TYPE };
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#getInstanceType(java.lang.String)
	 */
	public int getInstanceType(String applicationType) {
		// Returns 1 for every application type, whatever the argument.
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#createApplicationService(java.lang.String, int)
	 */
	public ApplicationService createApplicationService(String applicationType, int applicationId) {
		// Every call builds a new service bound to this factory; the type and id are not passed
		// on.
		return new PhilipsHueAppService(this);
	}
	
	public Object addingService(ServiceReference reference) {
		// An object implementing both interfaces would fill both fields.
		Object s = super.bc.getService(reference);

		if (s instanceof Timer) {
			timer = (Timer) s;
		}
		if (s instanceof ThreadPoolManager) {
			threadPool = (ThreadPoolManager) s;
		}

		return s;

	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {

		if (service instanceof Timer) {
			// getTimer returns null from here until another Timer is added.
			timer = null;
		}
		if (service instanceof ThreadPoolManager) {
			threadPool = null;
		}
	}
	
	public String getServicesFilter() {

		// Builds the filter (|(objectClass=<Timer class name>)(objectClass=<ThreadPoolManager
		// class name>)), which matches a service registered under either interface.
		return new StringBuffer().append("(|").append('(')
				.append(Constants.OBJECTCLASS)
				.append('=')
				.append(Timer.class.getName()).append(')').append('(')
				.append(Constants.OBJECTCLASS)
				.append('=')
				.append(ThreadPoolManager.class.getName()).append(')').append(')').toString();

	}
	
	/**
	 * May return null when no Timer is present.
	 */
	public Timer getTimer()	{
		return timer;
	}
	
	public ThreadPoolManager getThreadPool()	{
		return threadPool;
	}
}
