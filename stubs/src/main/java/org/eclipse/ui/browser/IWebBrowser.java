// Stand-in for Eclipse's IWebBrowser (needs OSGi).
package org.eclipse.ui.browser;

import java.net.URL;

import org.eclipse.ui.PartInitException;

public interface IWebBrowser {
	void openURL(URL url) throws PartInitException;
}
