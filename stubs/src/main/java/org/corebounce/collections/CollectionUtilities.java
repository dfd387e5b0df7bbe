// Stand-in for corebounce's CollectionUtilities: filtering with a Predicate.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtilities {
	public interface Predicate<T> {
		boolean test(T value);
	}

	public static <T> List<T> filter(Iterable<? extends T> items, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<>();
		for (T t : items)
			if (predicate.test(t)) result.add(t);
		return result;
	}
}
