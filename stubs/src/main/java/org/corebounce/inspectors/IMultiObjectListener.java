// Stand-in for corebounce's IMultiObjectListener: told when the objects of an inspector input are added, removed or changed.
package org.corebounce.inspectors;

import java.util.Collection;

public interface IMultiObjectListener<T> {
	void objectsAdded(InspectorInput<T> input, Collection<? extends T> added);

	void objectsRemoved(InspectorInput<T> input, Collection<? extends T> removed);

	void objectsChanged(InspectorInput<T> input);
}
