// Stand-in for Eclipse's AbstractServiceFactory (needs OSGi): creates a service on its first request.
package org.eclipse.ui.services;

public abstract class AbstractServiceFactory {
	public abstract Object create(Class<?> serviceInterface, IServiceLocator parentLocator, IServiceLocator locator);
}
