// Stand-in for Eclipse's IWorkbenchBrowserSupport (needs OSGi).
package org.eclipse.ui.browser;

import org.eclipse.ui.PartInitException;

public interface IWorkbenchBrowserSupport {
	IWebBrowser createBrowser(String browserId) throws PartInitException;
}
