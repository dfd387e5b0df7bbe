// Stand-in for CityEngine's AttributeStore2: the marker value of a missing string attribute.
package com.procedural.cemodel.attributes;

public class AttributeStore2 {
	public static final String STRING_MISSING_VALUE = "<missing>";
}
