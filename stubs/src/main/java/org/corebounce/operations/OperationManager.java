// Stand-in for corebounce's OperationManager: the operation factory per model class.
package org.corebounce.operations;

import java.util.HashMap;
import java.util.Map;

public class OperationManager {
	public enum OP {
		/** Execute on the operation history (undoable). */
		COMMIT
	}

	private static final Map<Class<?>, IOperationFactory> FACTORIES = new HashMap<>();

	public static synchronized IOperationFactory getOperationFactory(Class<?> modelClass) {
		return FACTORIES.getOrDefault(modelClass, Operation::new);
	}

	public static synchronized void setOperationFactory(Class<?> modelClass, IOperationFactory factory) {
		FACTORIES.put(modelClass, factory);
	}
}
