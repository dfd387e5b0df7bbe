// Stand-in for CityEngine's viewport rotate tool (the stand-in host has no viewport).
package com.procedural.ceui.tools;

import org.corebounce.ui.hid.ITool;

public class RotateTool implements ITool {
}
