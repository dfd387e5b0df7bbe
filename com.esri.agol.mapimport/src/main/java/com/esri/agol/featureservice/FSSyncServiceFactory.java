/*
 * Supplies the sync service to the workbench: a request for IFSSyncService returns the parent
 * locator's instance if it has one and otherwise a new service, and any other interface gets null.
 */
package com.esri.agol.featureservice;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

public class FSSyncServiceFactory extends AbstractServiceFactory {

    @Override
    public Object create(@SuppressWarnings("rawtypes") Class serviceInterface,
                         IServiceLocator parentLocator, IServiceLocator locator) {
        IFSSyncService obj = null;
        if (serviceInterface.equals(IFSSyncService.class)) {
            obj = (IFSSyncService) parentLocator.getService(serviceInterface);
            if (obj == null) {
                obj =  new FSSyncService();
            }
        }

        return obj;
    }
}
