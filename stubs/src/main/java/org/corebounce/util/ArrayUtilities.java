// Stand-in for corebounce's ArrayUtilities: array concatenation and conversion.
package org.corebounce.util;

import java.util.Arrays;

public final class ArrayUtilities {
	public static double[] cat(double[] a, double[] b) {
		double[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static String[] toStringArray(Object[] values) {
		return Arrays.stream(values).map(String::valueOf).toArray(String[]::new);
	}
}
