// Stand-in for corebounce's tool dispatcher that can shield the scene from intermediate updates while dragging.
package org.corebounce.lib3d2.ui.tools;

public abstract class AdvancedToolDispatcher extends AbstractToolDispatcher {
	public abstract boolean shieldUpdates();
}
