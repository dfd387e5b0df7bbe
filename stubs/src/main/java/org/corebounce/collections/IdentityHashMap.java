// Stand-in for corebounce's IdentityHashMap: a map comparing keys by identity.
package org.corebounce.collections;

public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {
}
