// Stand-in for Eclipse's IElementUpdater (needs OSGi): a handler that updates its command's UI elements.
package org.eclipse.ui.commands;

import java.util.Map;

import org.eclipse.ui.menus.UIElement;

public interface IElementUpdater {
	void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters);
}
