// Stand-in for corebounce's WorkbenchUtilities: shells, services and the operation history of the workbench.
package org.corebounce.ui;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IServiceLocator;

public class WorkbenchUtilities {
	public static Shell getActiveShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	public static Shell getActiveShell(boolean topmost) {
		return topmost ? SWTUtilities.getActiveShell() : getActiveShell();
	}

	public static Object getService(IServiceLocator locator, Class<?> api) {
		return (locator != null ? locator : PlatformUI.getWorkbench()).getService(api);
	}

	public static IOperationHistory getOperationHistory() {
		return OperationHistoryFactory.getOperationHistory();
	}
}
