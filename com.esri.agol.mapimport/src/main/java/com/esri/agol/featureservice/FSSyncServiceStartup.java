package com.esri.agol.featureservice;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class FSSyncServiceStartup implements IStartup {
    public FSSyncServiceStartup() {
    }

    @Override
    public void earlyStartup() {
        // Make sure our IFSSyncService is ready when app starts
        IWorkbench workbench = PlatformUI.getWorkbench();
        // Requesting the service constructs it, hooking the model and history listeners before any
        // editing.
        workbench.getService(IFSSyncService.class);
    }
}
