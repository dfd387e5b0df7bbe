// Stand-in for Eclipse's WorkbenchWindowControlContribution (needs OSGi): a JFace control contribution for the window's toolbar.
package org.eclipse.ui.menus;

import org.eclipse.jface.action.ControlContribution;

public abstract class WorkbenchWindowControlContribution extends ControlContribution {
	protected WorkbenchWindowControlContribution() {
		super(null);
	}
}
