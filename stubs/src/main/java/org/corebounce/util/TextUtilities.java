// Stand-in for corebounce's TextUtilities: joining, date and text width helpers.
package org.corebounce.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

public final class TextUtilities {
	public static String toString(String prefix, String separator, String suffix, Collection<?> items) {
		return toString(prefix, separator, suffix, items, 0, 0, items.size());
	}

	// Joins items from..to-1; maxLength > 0 cuts the result to that many characters.
	public static String toString(String prefix, String separator, String suffix, Collection<?> items, int maxLength, int from, int to) {
		String s = items.stream().skip(from).limit(to - from).map(String::valueOf).collect(Collectors.joining(separator, prefix, suffix));
		return maxLength > 0 && s.length() > maxLength ? s.substring(0, maxLength) + "..." : s;
	}

	public static String cat(String[] items, int from, int to, char separator) {
		return String.join(String.valueOf(separator), Arrays.asList(items).subList(from, to));
	}

	public static String toGMTString(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}

	public static int getStringWidthInPixels(String text, Control control) {
		GC gc = new GC(control);
		try {
			return gc.textExtent(text).x;
		} finally {
			gc.dispose();
		}
	}
}
