// Stand-in for Eclipse's PlatformUI (needs OSGi): access to the one workbench of the host.
package org.eclipse.ui;

public final class PlatformUI {
	public static IWorkbench getWorkbench() {
		return Workbench.INSTANCE;
	}
}
