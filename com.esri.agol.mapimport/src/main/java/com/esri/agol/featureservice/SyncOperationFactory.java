/*
 * Wraps every operation built by the given factory in a SyncOperation with the same method, label,
 * context and parameters, so each created operation can record and restore layer sync states on
 * undo.
 */
package com.esri.agol.featureservice;

import java.lang.reflect.Method;

import org.corebounce.operations.IOperationFactory;
import org.corebounce.operations.Operation;
import org.eclipse.core.commands.operations.IUndoContext;

public class SyncOperationFactory implements IOperationFactory {

	private final IOperationFactory delegateFactory;

	public SyncOperationFactory(IOperationFactory delegateFactory) {
		this.delegateFactory = delegateFactory;
	}

	@Override
	public Operation newOperation(Method method, String label, IUndoContext context, Object[] params) {
		Operation delegate = delegateFactory.newOperation(method, label, context, params);
		return new SyncOperation(method, label, context, params, delegate);
	}
}
