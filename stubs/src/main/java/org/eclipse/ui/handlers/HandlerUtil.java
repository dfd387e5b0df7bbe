// Stand-in for Eclipse's HandlerUtil (needs OSGi): reads the application context (a variable map) of an ExecutionEvent.
package org.eclipse.ui.handlers;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Variables come from a Map application context here, whereas Eclipse reads them from an
 * IEvaluationContext; any other context gives null.
 */
public class HandlerUtil {
	public static final String ACTIVE_SHELL = "activeShell", ACTIVE_WINDOW = "activeWorkbenchWindow", SELECTION = "selection";

	public static Shell getActiveShell(ExecutionEvent event) {
		return (Shell) variable(event, ACTIVE_SHELL);
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow(ExecutionEvent event) {
		return (IWorkbenchWindow) variable(event, ACTIVE_WINDOW);
	}

	public static ISelection getCurrentSelection(ExecutionEvent event) {
		return (ISelection) variable(event, SELECTION);
	}

	private static Object variable(ExecutionEvent event, String name) {
		return event.getApplicationContext() instanceof Map ? ((Map<?, ?>) event.getApplicationContext()).get(name) : null;
	}
}
