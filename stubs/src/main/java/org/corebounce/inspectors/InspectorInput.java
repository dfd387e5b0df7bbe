// Stand-in for corebounce's InspectorInput: the inspected object; the host calls fireChanged() when the model changed.
package org.corebounce.inspectors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InspectorInput<T> {
	private final T object;
	private final List<IMultiObjectListener<T>> listeners = new CopyOnWriteArrayList<>();

	public InspectorInput(T object) {
		this.object = object;
	}

	public T getObject() {
		return object;
	}

	public void addMultiObjectListener(IMultiObjectListener<T> listener) {
		listeners.add(listener);
	}

	public void removeMultiObjectListener(IMultiObjectListener<T> listener) {
		listeners.remove(listener);
	}

	public void fireChanged() {
		for (IMultiObjectListener<T> l : listeners)
			l.objectsChanged(this);
	}
}
