// Stand-in for corebounce's viewport tool dispatcher (the stand-in host has no viewport).
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.ui.hid.ITool;

public abstract class AbstractToolDispatcher {
	/** The tool being dragged, else null. */
	public abstract ITool getDraggedTool();
}
