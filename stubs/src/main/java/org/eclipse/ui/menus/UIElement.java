// Stand-in for Eclipse's UIElement (needs OSGi): the menu or tool item of a command (only passed around).
package org.eclipse.ui.menus;

public abstract class UIElement {
}
