// Stand-in for Eclipse's IWorkbench (needs OSGi).
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Declares only three of Eclipse's workbench methods.
 */
public interface IWorkbench extends IServiceLocator {
	Display getDisplay();

	IWorkbenchWindow getActiveWorkbenchWindow();

	IWorkbenchBrowserSupport getBrowserSupport();
}
