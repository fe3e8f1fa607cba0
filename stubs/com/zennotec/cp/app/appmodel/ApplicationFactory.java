package com.zennotec.cp.app.appmodel;

/**
 * Stand-in for the gateway's application model: the factory that the gateway asks for
 * application services.
 */
public interface ApplicationFactory {

	public String[] getApplicationTypes();

	public int getInstanceType(String applicationType);

	public ApplicationService createApplicationService(String applicationType, int applicationId);
}
