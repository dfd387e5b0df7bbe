// Stand-in for corebounce's Operation: an undoable call of a static method that returns its undo as a Runnable.
package org.corebounce.operations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Operation extends AbstractOperation {
	private final Method method;
	private final Object[] params;
	private Runnable undo;

	public Operation(Method method, String label, IUndoContext context, Object[] params) {
		super(label);
		this.method = method;
		this.params = params;
		method.setAccessible(true);
		if (context != null) addContext(context);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		try {
			undo = (Runnable) method.invoke(null, params);
			return Status.OK_STATUS;
		} catch (InvocationTargetException e) {
			throw new ExecutionException(getLabel() + ": " + e.getCause().getMessage(), e.getCause());
		} catch (IllegalAccessException e) {
			throw new ExecutionException(getLabel(), e);
		}
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if (undo == null) throw new ExecutionException(getLabel() + ": not executed");
		undo.run();
		undo = null;
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return execute(monitor, info);
	}

	public Object[] getParams() {
		return params;
	}
}
