// Stand-in for Eclipse's IServiceLocator (needs OSGi): services by their interface.
package org.eclipse.ui.services;

public interface IServiceLocator {
	Object getService(Class<?> api);
}
