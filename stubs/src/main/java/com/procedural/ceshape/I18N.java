// Stand-in for CityEngine's shape plug-in messages.
package com.procedural.ceshape;

public enum I18N {
	/** Default label of a new shape. */
	SHAPE("Shape");

	private final String text;

	I18N(String text) {
		this.text = text;
	}

	public String value() {
		return text;
	}
}
