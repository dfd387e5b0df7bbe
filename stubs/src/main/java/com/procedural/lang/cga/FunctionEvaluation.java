// Stand-in for CityEngine's CGA function evaluation: image channels of map functions.
package com.procedural.lang.cga;

public class FunctionEvaluation {
	public enum Channel {
		BRIGHTNESS
	}
}
