// Stand-in for CityEngine's viewport scale tool (the stand-in host has no viewport).
package com.procedural.ceui.tools;

import org.corebounce.ui.hid.ITool;

public class ScaleTool implements ITool {
}
