// Stand-in for Eclipse's IWorkbenchWindow (needs OSGi).
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {
	Shell getShell();

	IWorkbenchPage getActivePage();
}
