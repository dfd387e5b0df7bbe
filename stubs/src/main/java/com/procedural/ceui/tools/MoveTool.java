// Stand-in for CityEngine's viewport move tool (the stand-in host has no viewport).
package com.procedural.ceui.tools;

import org.corebounce.ui.hid.ITool;

public class MoveTool implements ITool {
}
