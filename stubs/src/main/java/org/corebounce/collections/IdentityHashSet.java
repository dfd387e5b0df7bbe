// Stand-in for corebounce's IdentityHashSet: a set comparing elements by identity.
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class IdentityHashSet<T> extends AbstractSet<T> {
	private final Set<T> set = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	public IdentityHashSet() {
	}

	public IdentityHashSet(T[] items) {
		Collections.addAll(set, items);
	}

	@Override
	public Iterator<T> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public boolean add(T t) {
		return set.add(t);
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}
}
