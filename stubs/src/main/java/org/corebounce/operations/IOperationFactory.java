// Stand-in for corebounce's IOperationFactory: makes the undoable operation of a method call.
package org.corebounce.operations;

import java.lang.reflect.Method;

import org.eclipse.core.commands.operations.IUndoContext;

public interface IOperationFactory {
	Operation newOperation(Method method, String label, IUndoContext context, Object[] params);
}
