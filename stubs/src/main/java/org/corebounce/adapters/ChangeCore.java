// Stand-in for corebounce's ChangeCore: distributes a model's changes to the change units registered for them.
package org.corebounce.adapters;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChangeCore<S> {
	public enum Change {
		ADDED, PRE_DELETE, GEOMETRY_CHANGED, ATTRIBUTES_CHANGED, PROPERTY_CHANGED;

		int mask() {
			return 1 << ordinal();
		}
	}

	public static final int ANY_CHANGE = -1;

	private final S source;
	private final Map<IChangeUnit<S>, Integer> units = new ConcurrentHashMap<>();

	public ChangeCore(S source) {
		this.source = source;
	}

	/** @param mask bits of the wanted Changes, or ANY_CHANGE */
	public void insert(IChangeUnit<S> unit, int mask) {
		units.put(unit, mask);
	}

	public void remove(IChangeUnit<S> unit) {
		units.remove(unit);
	}

	/** Fires one change of {@code objects} in {@code value} and commits it. */
	public void changeOutsideCommit(Change change, Object value, Object... objects) {
		units.forEach((u, mask) -> {
			if ((mask & change.mask()) != 0) {
				u.addChange(change, source, value, Arrays.asList(objects));
				u.commitChanges();
			}
		});
	}
}
