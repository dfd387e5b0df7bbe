// Stand-in for corebounce's IDUtilities: ids derived from classes (the full class name).
package org.corebounce.rcp;

public final class IDUtilities {
	public static String id(Class<?> c) {
		return c.getName();
	}
}
