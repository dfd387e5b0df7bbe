// Stand-in for corebounce's interactive viewport tool.
package org.corebounce.ui.hid;

public interface ITool {
}
