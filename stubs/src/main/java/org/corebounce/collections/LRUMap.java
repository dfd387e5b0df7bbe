// Stand-in for corebounce's LRUMap: a map that drops the least recently used entry beyond its capacity.
package org.corebounce.collections;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap<K, V> extends LinkedHashMap<K, V> {
	private final int capacity;

	public LRUMap(int capacity) {
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}
}
