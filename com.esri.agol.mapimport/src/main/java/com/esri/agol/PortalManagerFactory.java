/*
 * Supplies the IPortalManager workbench service: it reuses the parent locator's instance when
 * there is one and otherwise creates a PortalManager, and any other requested interface gets null.
 */
package com.esri.agol;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

public class PortalManagerFactory extends AbstractServiceFactory {

	@Override
	public Object create(@SuppressWarnings("rawtypes") Class serviceInterface,
			IServiceLocator parentLocator, IServiceLocator locator) {
		IPortalManager obj = null;
		if (serviceInterface.equals(IPortalManager.class)) {
			obj = (IPortalManager) parentLocator.getService(serviceInterface);
			if (obj == null)
				obj = new PortalManager();
		}
		return obj;
	}
}
