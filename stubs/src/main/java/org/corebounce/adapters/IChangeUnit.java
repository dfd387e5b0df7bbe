// Stand-in for corebounce's IChangeUnit: a listener of a ChangeCore; changes arrive one by one, then a commit.
package org.corebounce.adapters;

import java.util.Collection;

import org.corebounce.adapters.ChangeCore.Change;

public interface IChangeUnit<S> {
	/** @param value the changed container (e.g. the layer) @param objects the changed objects */
	boolean addChange(Change change, S source, Object value, Collection<? extends Object> objects);

	void commitChanges();
}
