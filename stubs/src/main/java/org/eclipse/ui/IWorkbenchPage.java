// Stand-in for Eclipse's IWorkbenchPage (needs OSGi): the page's current selection.
package org.eclipse.ui;

import org.eclipse.jface.viewers.ISelection;

public interface IWorkbenchPage {
	ISelection getSelection();
}
