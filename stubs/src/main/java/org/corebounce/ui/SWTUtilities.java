// Stand-in for corebounce's SWTUtilities: active shell, derived fonts.
package org.corebounce.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SWTUtilities {
	private static final Map<String, Font> FONTS = new HashMap<>();

	public static Shell getActiveShell() {
		Shell shell = Display.getDefault().getActiveShell();
		return shell != null ? shell : WorkbenchUtilities.getActiveShell();
	}

	public static Font deriveFont(Font font, int style) {
		FontData[] data = font.getFontData();
		for (FontData d : data)
			d.setStyle(style);
		return FONTS.computeIfAbsent(data[0].toString(), k -> new Font(font.getDevice(), data));
	}
}
